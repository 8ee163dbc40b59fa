/*
 * Shows a dialog that the user cannot cancel, with an animated image, while the engine connects to
 * the strongest band. When the dialog is shown it checks Bluetooth permissions. Once they are
 * granted, connectStrongest is called with a callback that does nothing. While the fragment is
 * resumed, a connection-state listener replaces this dialog with the connecting dialog or the band
 * info dialog.
 */
package de.galvodor.gesture.common.fragments

import android.app.Dialog
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import de.galvodor.gesture.ConnectionReason
import de.galvodor.gesture.ConnectionState
import de.galvodor.gesture.SearchCallback
import de.galvodor.gesture.SearchResult
import de.galvodor.gesture.common.R
import de.galvodor.gesture.multi.OnConnectionStateChangeListener

class ConnectNearestDialogFragment : PermissionEngineDialogFragment() {
    /**
     * All three methods are empty, so search progress has no effect on this dialog.
     */
    private val searchCallback = object : SearchCallback {
        override fun onSearchStarted() {
        }

        override fun onSearchStopped() {
        }

        override fun onBandFound(band: SearchResult) {
        }
    }

    private val connectionStateChangeListener = object : OnConnectionStateChangeListener {
        override fun onConnectionStateChanged(band: String, state: ConnectionState,
                                              reason: ConnectionReason) {
            // This runs on every state report, whatever the state or reason. For example, with two
            // bands the band info dialog opens.
            if ((engine?.bands?.size ?: 0) <= 1) {
                val dlg = ConnectingDialogFragment()
                dlg.showNow(activity!!.supportFragmentManager,
                    TAG_BAND_CONNECTING)
            } else {
                val dlg = BandInfoDialogFragment.newInstance()
                dlg.showNow(activity!!.supportFragmentManager,
                    TAG_BAND_INFO)
            }

            // The next dialog is already showing before this one closes.
            dismiss()
        }
    }

    override fun onResume() {
        super.onResume()

        // Registration here is paired with unregistration in onPause, so the listener fires only
        // while the fragment is resumed.
        engine?.registerOnConnectionStateChangeListener(connectionStateChangeListener)
    }

    override fun onPause() {
        engine?.unregisterOnConnectionStateChangeListener(connectionStateChangeListener)

        super.onPause()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The DialogFragment sets the dialog's cancelable flag from its own.
        isCancelable = false
        // The builder's cancelable flag is also set to false.
        val dialog = AlertDialog.Builder(activity as FragmentActivity) // activity cannot be null
            .setView(R.layout.kgc_connect_nearest_dialog)
            .setTitle(R.string.kgc_connect_nearest_dialog_title)
            .setCancelable(false)
            .setMessage(R.string.kgc_connect_nearest_dialog_message)
            .setNegativeButton(R.string.kgc_connect_nearest_dialog_cancel) { _, _ ->
                engine?.stopSearch()
            }
            .create()

        dialog.setOnShowListener {
            // The layout's views can be found only once the dialog is shown. If the drawable is
            // not Animatable, the as? cast skips it.
            val connectImgView = dialog.findViewById<ImageView>(R.id.sensor_img)
            (connectImgView?.drawable as? Animatable)?.start()

            permissionHelper.checkAllBluetoothPermissions()
        }
        return dialog
    }

    override fun onAllPermissionsGranted() {
        engine?.connectStrongest(searchCallback)
    }
}
