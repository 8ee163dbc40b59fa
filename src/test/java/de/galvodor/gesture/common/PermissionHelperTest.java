/*
 * Checks how the trainer screen and the band list dialog react to each missing precondition for a
 * Bluetooth LE search: Bluetooth off, location off, fine location denied, and nothing missing.
 * Each test first grants everything through TestBand.grantAll and then takes one thing away before
 * the activity is built. The activity checks these at setup, as the location dialog and the
 * permission request found right after setupActivity show. Whether a search runs is read from the
 * shadow scanner's registered callbacks, and await is used wherever the search starts only after a
 * broadcast or a permission result, while Bluetooth threads do their work.
 */
package de.galvodor.gesture.common;

import static de.galvodor.gesture.TestBand.await;
import static de.galvodor.gesture.TestBand.idle;
import static de.galvodor.gesture.TestBand.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import de.galvodor.gesture.TestBand;
import de.galvodor.gesture.common.fragments.ConnectListDialogFragment;
import de.galvodor.trainer.TrainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    private TrainerActivity activity;

    /**
     * Shows the list dialog synchronously with showNow, then runs the main looper so that work
     * posted while it starts has run before the test inspects the activity.
     */
    private void openList() {
        new ConnectListDialogFragment().showNow(activity.getSupportFragmentManager(), "list");
        idle();
    }

    @Test
    public void bluetoothOffAsksToEnableItAndTheSearchFollowsWhenItIsOn() {
        TestBand.grantAll();
        // Both the manager's adapter and the default adapter are switched off, so whichever one
        // the code reads reports Bluetooth as disabled.
        shadowOf(TestBand.adapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity = Robolectric.setupActivity(TrainerActivity.class);
        openList();
        // The enable request must arrive as an activity started for a result, and no scan may be
        // running while Bluetooth is off.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertFalse(TestBand.searching());

        shadowOf(TestBand.adapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The search is expected to start on the state broadcast alone, with the list dialog still
        // open; await keeps idling the looper while the Bluetooth threads start the scan.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        await(TestBand::searching);
    }

    @Test
    public void locationOffOffersTheLocationSettings() {
        TestBand.grantAll();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        activity = Robolectric.setupActivity(TrainerActivity.class);
        // With location off, the activity shows its explanation dialog during setup, before any
        // list is opened; the positive button must lead to the system location settings, started
        // for a result.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.location_permission_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void missingFineLocationIsAskedForAndGrantingItStartsTheSearch() {
        TestBand.grantAll();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.setupActivity(TrainerActivity.class);
        // The activity asks for the permission at setup, so the request checked here is the one it
        // made itself.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A dialog waiting for the permission goes on once it is granted (in a screen that has not
        // asked already, as Android takes one request at a time).
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        new ConnectListDialogFragment().showNow(host.getSupportFragmentManager(), "list");
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        assertFalse(TestBand.searching());

        // The grant is recorded in the shadow application before the result is delivered, so a
        // later permission check agrees with the result array; the request code is handed back
        // unchanged from the host's own request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        await(TestBand::searching);
    }

    @Test
    public void withEverythingGrantedTheListDialogSearchesAtOnce() {
        TestBand.grantAll();
        activity = Robolectric.setupActivity(TrainerActivity.class);
        // With nothing missing, setup starts no activity for a result, and the search follows as
        // soon as the list opens.
        assertTrue(shadowOf(activity).getNextStartedActivityForResult() == null);
        openList();
        await(TestBand::searching);
    }
}
