/*
 * Runs a chain of checks before Bluetooth scanning: the Bluetooth adapter must be on, device
 * location must be enabled, and fine location permission must be granted.
 * checkAllBluetoothPermissions stops at the first unmet condition, starts the matching system
 * request or dialog, and returns false. Every route back (onActivityResult,
 * onRequestPermissionsResult and the Bluetooth state broadcast) calls the chain again, so it
 * advances one step per answer. All platform access goes through the PermissionRequester, so the
 * host must register the receiver with getIntentFilter and forward its result callbacks here.
 */
package de.galvodor.gesture.common

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import kotlin.LazyThreadSafetyMode

/**
 * A helper class to ensure bluetooth connection including location permission and bluetooth state.
 */
class PermissionHelper(val permissionRequester: PermissionRequester) {

    /**
     * Host contract. The helper only reaches the platform through these methods, so a host that
     * wraps an Activity or a Fragment can supply them.
     */
    interface PermissionRequester : ActivityCompat.OnRequestPermissionsResultCallback {
        fun getActivity(): Activity?
        fun requestPermissions(permissions: Array<String>, requestCode: Int)
        fun getPermissionHelper(): PermissionHelper
        fun startActivityForResult(intent: Intent, requestCode: Int)
        fun getSystemService(name: String) : Any?
        fun getContentResolver(): ContentResolver
        fun startIntentSenderForResult(intent: IntentSender?, requestCode: Int, fillInIntent: Intent?, flagsMask: Int, flagsValues: Int, extraFlags: Int, options: Bundle?)

        /**
         * Called at the end of checkAllBluetoothPermissions each time all checks pass, so it can
         * run more than once.
         */
        fun onAllPermissionsGranted()
    }


    /**
     * Matches only Bluetooth adapter state changes. The host registers permissionReceiver with
     * this filter, because a successful Bluetooth enable is only noticed through that broadcast.
     */
    private val intentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)

    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if((intent.action == BluetoothAdapter.ACTION_STATE_CHANGED)){
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                // Only the transition to STATE_ON reruns the chain. Turning off and intermediate
                // states are ignored, and a missing extra falls back to ERROR, which is ignored
                // too.
                if(state == BluetoothAdapter.STATE_ON){
                    checkAllBluetoothPermissions()
                }
            }
        }
    }

    fun getIntentFilter(): IntentFilter {
        return intentFilter
    }

    fun getPermissionReceiver(): BroadcastReceiver {
        return permissionReceiver
    }

    /**
     * Low-power request attached to the settings check in checkAllBluetoothPermissions, so the
     * check is about whether location services are on at all.
     */
    private val locationRequest =
        LocationRequest().setPriority(LocationRequest.PRIORITY_LOW_POWER)

    /**
     * Resolved on first use, without synchronization. Only the pre-P branch of isLocationEnabled
     * reads it.
     */
    private val locationManager by lazy(LazyThreadSafetyMode.NONE) {
        permissionRequester.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Heuristic based on build properties. When it matches, checkAllBluetoothPermissions takes the
     * Bluetooth-enable branch even if the adapter is already on.
     */
    private fun isEmulator(): Boolean {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || "google_sdk" == Build.PRODUCT
    }


    /**
     * Only answers to the location request code are handled, and only when the first entry is fine
     * location. A denial reruns nothing, so no further prompt appears until the chain is called
     * again.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_PERMISSIONS_CODE_LOCATION) {
            // verify permissions and accept only first one
            if (permissions.isNotEmpty() && permissions[0] == android.Manifest.permission.ACCESS_FINE_LOCATION) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkAllBluetoothPermissions()
                }
            }
        }
    }

    /**
     * REQUEST_CHECK_SETTINGS reruns only on RESULT_OK. LOCATION_ENABLE_INTENT reruns whatever the
     * result code, and the chain itself then rechecks the location state. BLUETOOTH_ENABLE_INTENT
     * is not handled here; Bluetooth turning on is picked up by the broadcast receiver instead.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CHECK_SETTINGS -> {
                when (resultCode) {
                    Activity.RESULT_OK -> checkAllBluetoothPermissions()
                }
            }
            LOCATION_ENABLE_INTENT -> {
                checkAllBluetoothPermissions()
            }
        }
    }

    /**
     * Checks whether the device location is enabled.
     */
    fun isLocationEnabled(): Boolean {
        // Below M there is no check and the method returns true. From P on, LocationManager
        // answers directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val lm = permissionRequester.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                return lm.isLocationEnabled
            }
            // On M through O the secure setting is read, defaulting to OFF when it is absent. Any
            // mode other than OFF returns true. With OFF, either the network or the GPS provider
            // still counts, so API 26 with mode OFF but the network provider enabled returns true.
            val locationMode =
                Settings.Secure.getInt(permissionRequester.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF)
            if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            }
        }
        return true
    }

    /**
     * Below M the method stays true without a check. A null activity counts as not granted.
     */
    fun hasScanPermissions(): Boolean {
        var granted = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android M Permission check
            val activity = permissionRequester.getActivity()
            if (activity == null || activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                granted = false
            }
        }
        return granted
    }


    /**
     * Check all Bluetooth permissions. This includes bluetooth state and device location state.
     */
    fun checkAllBluetoothPermissions(): Boolean {

        // bluetooth state, an emulator is always asked to enable bluetooth
        if (isEmulator() || !BluetoothAdapter.getDefaultAdapter().isEnabled) {
            val enableBtIntent =
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // The enable dialog's result is not handled in onActivityResult; progress resumes
            // through the STATE_ON broadcast.
            permissionRequester.startActivityForResult(enableBtIntent, BLUETOOTH_ENABLE_INTENT)
            return false
        }

        // location service status
        if (!isLocationEnabled()) {
            // With Play services available, the settings client can offer an in-place resolution
            // dialog. Otherwise the else branch sends the user to the system location settings.
            val playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(permissionRequester.getActivity()!!)
            Log.d("PermissionHelper", "playservice status: $playServicesStatus")
            if (playServicesStatus == ConnectionResult.SUCCESS) {
                val builder = LocationSettingsRequest.Builder()
                    .setNeedBle(true) // allow BLE
                    .setAlwaysShow(true) // show dialog if needed
                builder.addLocationRequest(locationRequest)
                val client = LocationServices.getSettingsClient(permissionRequester.getActivity()!!)
                // The check runs asynchronously. The return false below happens before the
                // listener runs, so the outcome only shows up through later callbacks.
                val task = client.checkLocationSettings(builder.build())
                task.addOnCompleteListener(object : OnCompleteListener<LocationSettingsResponse?> {
                    override fun onComplete(task: Task<LocationSettingsResponse?>) {
                        try {
                            // Throws ApiException when the settings do not satisfy the request.
                            // When the task succeeds, nothing further happens here.
                            task.getResult(ApiException::class.java)
                        } catch (ex: ApiException) {
                            when (ex.statusCode) {
                                // The resolution's outcome comes back to onActivityResult under
                                // REQUEST_CHECK_SETTINGS, where RESULT_OK reruns the chain. Status
                                // codes other than this one and CANCELED are ignored.
                                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                                    // Cast to a resolvable exception.
                                    val resolvable: ResolvableApiException = ex as ResolvableApiException
                                    // Show the resolution dialog, the result arrives in onActivityResult().
                                    permissionRequester.startIntentSenderForResult(
                                        resolvable.getResolution().getIntentSender(),
                                        REQUEST_CHECK_SETTINGS, null, 0, 0, 0, null
                                    )
                                } catch (e: IntentSender.SendIntentException) {
                                    // Ignore the error.
                                } catch (e: ClassCastException) {
                                    // Ignore the error.
                                }

                                // OK opens the system location settings under
                                // LOCATION_ENABLE_INTENT, so returning from there reruns the
                                // chain. Cancel just closes the dialog.
                                CommonStatusCodes.CANCELED -> {
                                    // settings change was cancelled, offer the system location settings
                                    AlertDialog.Builder(permissionRequester.getActivity() as FragmentActivity)
                                        .setTitle(permissionRequester.getActivity()!!.getString(R.string.location_permission_title))
                                        .setMessage(
                                            permissionRequester.getActivity()!!.getString(R.string.location_permission_message)
                                        )
                                        .setPositiveButton("OK") { dialogInterface, i ->
                                            permissionRequester.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_ENABLE_INTENT)
                                        }
                                        .setNegativeButton("Cancel", null)
                                        .show()
                                }

                            }
                        }
                    }
                })
                return false
            } else {
                // Same dialog as the cancelled-resolution case. Choosing Cancel leaves the chain
                // stopped until something calls it again.
                AlertDialog.Builder(permissionRequester.getActivity() as FragmentActivity )
                    .setTitle(permissionRequester.getActivity()!!.getString(R.string.location_permission_title))
                    .setMessage(permissionRequester.getActivity()!!.getString(R.string.location_permission_message))
                    .setPositiveButton("OK") { dialogInterface, i ->
                        permissionRequester.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_ENABLE_INTENT)
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
            // Also reached after the Play services branch, so every unmet location state ends the
            // call with false.
            return false
        }

        // Android M Permission check
        if (!hasScanPermissions() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // ask permissions
            val activity = permissionRequester.getActivity()
            // When a rationale is due, the explanation dialog comes first. It has no buttons, and
            // the system request is made from its dismiss listener, so any way of closing it
            // triggers the request.
            if (activity != null && activity.shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                val builder   = AlertDialog.Builder(permissionRequester.getActivity() as FragmentActivity )
                builder.setTitle(permissionRequester.getActivity()!!.getString(R.string.location_permission_title))
                    .setOnDismissListener(DialogInterface.OnDismissListener {
                        permissionRequester.requestPermissions(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_PERMISSIONS_CODE_LOCATION)
                    })
                    .setMessage(permissionRequester.getActivity()!!.getString(R.string.location_permission_message))
                    .create().show()
            } else {
                // Either way, the answer arrives in onRequestPermissionsResult under
                // REQUEST_PERMISSIONS_CODE_LOCATION.
                permissionRequester.requestPermissions(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_PERMISSIONS_CODE_LOCATION)
            }
            return false
        }

        // no .. we're good
        permissionRequester.onAllPermissionsGranted()
        // Reached only when Bluetooth is on, location is enabled and the permission is held.
        return true
    }



    /**
     * Distinct request codes let onActivityResult and onRequestPermissionsResult tell the flows
     * apart. The host must forward results with these codes unchanged.
     */
    companion object {
        private const val REQUEST_PERMISSIONS_CODE_LOCATION = 14256
        private const val REQUEST_CHECK_SETTINGS = 14258
        private const val BLUETOOTH_ENABLE_INTENT = 14257
        private const val LOCATION_ENABLE_INTENT = 14259
    }

}
