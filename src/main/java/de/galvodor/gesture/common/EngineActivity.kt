/*
 * Gives activities the Application's engine and routes Bluetooth permission checks through a
 * PermissionHelper. The helper gets each permission and activity result after the platform's own
 * handling. Its broadcast receiver is registered in onResume and unregistered in onPause, so it
 * only listens while the activity is in the foreground.
 */
package de.galvodor.gesture.common

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import de.galvodor.gesture.Engine

/**
 * Base activity with the Application's engine and the Bluetooth permission check; permission and
 * activity results are handed to the [PermissionHelper].
 */
open class EngineActivity : AppCompatActivity(), PermissionHelper.PermissionRequester {

    private val permissionHelper = PermissionHelper(this)

    /**
     * Null when the Application does not implement EngineProvider or has no engine yet.
     */
    val engine: Engine?
        get() = (application as? EngineProvider)?.engine

    fun checkPermissions(): Boolean = permissionHelper.checkAllBluetoothPermissions()

    override fun getActivity(): Activity? = this

    override fun getPermissionHelper(): PermissionHelper = permissionHelper

    /**
     * Empty here; subclasses override it to act once the check succeeds.
     */
    override fun onAllPermissionsGranted() {
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(permissionHelper.getPermissionReceiver(), permissionHelper.getIntentFilter())
    }

    override fun onPause() {
        unregisterReceiver(permissionHelper.getPermissionReceiver())
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        permissionHelper.onActivityResult(requestCode, resultCode, data)
    }
}
