/*
 * Base for dialogs that reach the Application's engine and route Bluetooth permission checks
 * through a PermissionHelper. The helper's broadcast receiver listens between onResume and
 * onPause. The fragment hands the helper the system services and content resolver of its host
 * context.
 */
package de.galvodor.gesture.common.fragments

import android.content.ContentResolver
import android.content.Intent
import androidx.fragment.app.DialogFragment
import de.galvodor.gesture.Engine
import de.galvodor.gesture.common.EngineProvider
import de.galvodor.gesture.common.PermissionHelper

/**
 * Dialog that needs the Bluetooth permissions before it works with the engine; the check ends in
 * [onAllPermissionsGranted], and permission and activity results are handed to the helper.
 */
abstract class PermissionEngineDialogFragment : DialogFragment(), PermissionHelper.PermissionRequester {

    /**
     * Exposed as a plain field so Java subclasses can reach the helper directly.
     */
    @JvmField
    val permissionHelper = PermissionHelper(this)

    protected val engine: Engine?
        get() = (activity?.application as? EngineProvider)?.engine

    override fun getPermissionHelper(): PermissionHelper = permissionHelper

    /**
     * Both go through requireContext, so they throw IllegalStateException while the fragment is
     * not attached.
     */
    override fun getSystemService(name: String): Any? = requireContext().getSystemService(name)

    override fun getContentResolver(): ContentResolver = requireContext().contentResolver

    override fun onResume() {
        super.onResume()
        requireContext().registerReceiver(permissionHelper.getPermissionReceiver(), permissionHelper.getIntentFilter())
    }

    override fun onPause() {
        requireContext().unregisterReceiver(permissionHelper.getPermissionReceiver())
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        permissionHelper.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Same values as in EngineFragment, so both kinds of fragment use the same tags.
     */
    companion object {
        const val TAG_BAND_INFO = EngineFragment.TAG_BAND_INFO
        const val TAG_BAND_CONNECTING = EngineFragment.TAG_BAND_CONNECTING
    }
}
