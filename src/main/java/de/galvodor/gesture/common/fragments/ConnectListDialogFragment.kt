/*
 * Shows a dialog that lists search results and connects to whichever band the user taps. Once the
 * dialog is visible it asks for Bluetooth permissions, and onAllPermissionsGranted then starts a
 * search that fills the adapter. A tap stops the search, connects, and opens a follow-up dialog.
 * Closing the dialog in any way also stops the search.
 */
package de.galvodor.gesture.common.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import de.galvodor.gesture.common.R
import de.galvodor.gesture.common.SearchResultAdapter

class ConnectListDialogFragment : PermissionEngineDialogFragment() {

    private var adapter : SearchResultAdapter? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The adapter is created before the dialog is shown, so it already exists when
        // onAllPermissionsGranted runs after the permission check.
        adapter = SearchResultAdapter(activity!!)

        val dialog = AlertDialog.Builder(activity as FragmentActivity) // activity cannot be null
            .setTitle(R.string.kgc_connect_list_dialog_title)
            .setPositiveButton(R.string.kgc_connect_list_dialog_clear, null)
            .setNegativeButton(R.string.kgc_connect_list_dialog_cancel) { _, _ ->
                engine?.stopSearch()
            }
            .setAdapter(adapter) { _, pos ->
                engine?.stopSearch()
                engine?.apply {
                    connect(adapter!!.getItem(pos)!!.address)
                }

                // A missing engine counts as zero bands. With zero or one band the connecting
                // dialog opens; with two or more, the band info dialog opens instead.
                if ((engine?.bands?.size ?: 0) <= 1) {
                    val dlg = ConnectingDialogFragment()
                    dlg.showNow(activity!!.supportFragmentManager,TAG_BAND_CONNECTING)
                } else {
                    val dlg = BandInfoDialogFragment.newInstance()
                    dlg.showNow(activity!!.supportFragmentManager,TAG_BAND_INFO)
                }
            }.create()

        // Replacing the positive button's click listener here, after the dialog is shown, stops
        // AlertDialog from dismissing on that button, so "clear" only empties the list.
        dialog.setOnShowListener {
            (dialog.getButton(Dialog.BUTTON_POSITIVE)).setOnClickListener {
                // clear list
                adapter?.clear()
            }

            permissionHelper.checkAllBluetoothPermissions()
        }
        return dialog
    }

    // The DialogFragment owns the dialog's dismiss listener, so closing is handled here.
    override fun onDismiss(dialog: DialogInterface) {
        // Both the negative button and a list tap end in dismissal, so the search is stopped here
        // as well.
        super.onDismiss(dialog)
        // be sure to stop search
        engine?.stopSearch()
    }

    override fun onAllPermissionsGranted() {
        // Without an adapter, no search is started.
        if(null != adapter) {
            engine?.startSearch(adapter!!)
        }
    }
}
