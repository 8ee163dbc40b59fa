/*
 * Exercises the dialogs that lead to a connection: the choose dialog that the floating button
 * opens when no band is connected, the list and nearest search dialogs, and the connecting dialog
 * that follows a connect. Bands are advertised to the shadow scanner, or held and then released or
 * refused, so each connection outcome can be produced on demand, while the engine taken from the
 * trainer application carries out the connects. Dialogs are found through their fragments' tags.
 * Every step that waits on Bluetooth work uses await, with idleFor where a dialog's behavior
 * depends on the looper clock.
 */
package de.galvodor.gesture.common.fragments;

import static de.galvodor.gesture.TestBand.await;
import static de.galvodor.gesture.TestBand.idle;
import static de.galvodor.gesture.TestBand.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.galvodor.gesture.ConnectionState;
import de.galvodor.gesture.Engine;
import de.galvodor.gesture.TestBand;
import de.galvodor.gesture.common.R;
import de.galvodor.trainer.TrainerActivity;
import de.galvodor.trainer.TrainerApplication;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectDialogsTest {

    /**
     * Where both are advertised, NEAR gets the stronger signal, -40 against FAR's -75 dBm.
     */
    private static final String NEAR = "C4:7F:51:00:00:01";
    private static final String FAR = "C4:7F:51:00:00:02";

    private TrainerActivity activity;
    private Engine engine;

    @Before
    public void setUp() {
        TestBand.grantAll();
        activity = Robolectric.setupActivity(TrainerActivity.class);
        engine = ((TrainerApplication) activity.getApplication()).getEngine();
    }

    /**
     * Returns null when no fragment has the tag, so callers can also check that a dialog is gone.
     */
    private AlertDialog dialog(String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** Connects NEAR and shows the connecting dialog, as the list dialog does. */
    private AlertDialog connectWithDialog() {
        // The connect starts before the dialog is shown, so the dialog opens on a connection that
        // is already under way.
        engine.connect(NEAR);
        new ConnectingDialogFragment().showNow(activity.getSupportFragmentManager(), "connecting");
        return dialog("connecting");
    }

    /**
     * With no band connected, the floating button opens the choose dialog, which is tagged with
     * its class name.
     */
    private AlertDialog openChoose() {
        activity.findViewById(de.galvodor.trainer.R.id.fab).performClick();
        idle();
        return dialog(ConnectChooseDialogFragment.class.getName());
    }

    @Test
    public void chooseOffersNearestAndListAndTheLastBandOnceOneConnected() {
        AlertDialog choose = openChoose();
        assertEquals(activity.getString(R.string.kgc_connect_choose_dialog_nearest),
                choose.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.kgc_connect_choose_dialog_list),
                choose.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The last band button stays hidden while no band has been connected before; Negative
        // opens the list dialog.
        assertEquals(View.GONE, choose.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        click(choose, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(dialog(ConnectListDialogFragment.class.getName()).isShowing());
    }

    @Test
    public void listShowsEachBandWithItsSignalAndConnectsThePickedOne() {
        // Scan results are added NEAR first, and the rows keep that order, each showing the
        // address, two spaces and the signal in dBm.
        TestBand near = new TestBand(NEAR, -40, 80).advertise();
        new TestBand(FAR, -75, 60).advertise();
        new ConnectListDialogFragment().showNow(activity.getSupportFragmentManager(), "list");
        ListView view = dialog("list").getListView();
        ListAdapter rows = view.getAdapter();
        await(() -> rows.getCount() == 2);
        assertEquals(NEAR + "  (-40 dBm)", rows.getItem(0).toString());
        assertEquals(FAR + "  (-75 dBm)", rows.getItem(1).toString());
        // Picking a row stops the search and hands over to the connecting dialog under
        // EngineFragment's tag before the band has connected.
        view.performItemClick(view, 0, 0);
        idle();
        assertFalse(TestBand.searching());
        assertTrue(dialog(EngineFragment.TAG_BAND_CONNECTING).isShowing());
        await(near::connected);
        await(() -> engine.getConnectionState(NEAR) == ConnectionState.CONNECTED);

        // Clear empties the list and keeps the dialog; closing it stops the search, and so does
        // Cancel. (With a band connected the Bluetooth threads stay up between the searches.)
        new ConnectListDialogFragment().showNow(activity.getSupportFragmentManager(), "list1");
        // Both bands are still in the shadow scanner's results, so the new list fills again with
        // two rows, the connected band included; Clear empties it but keeps it open.
        AlertDialog list = dialog("list1");
        await(() -> list.getListView().getAdapter().getCount() == 2);
        click(list, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getListView().getAdapter().getCount());
        assertTrue(list.isShowing());
        // Cancelling and the negative button each stop the search; the second list shows that a
        // fresh search starts after the first one has ended.
        list.cancel();
        await(() -> !TestBand.searching());
        new ConnectListDialogFragment().showNow(activity.getSupportFragmentManager(), "list2");
        await(TestBand::searching);
        click(dialog("list2"), DialogInterface.BUTTON_NEGATIVE);
        await(() -> !TestBand.searching());
    }

    @Test
    public void nearestConnectsTheStrongestBandAndHandsOver() {
        // FAR is advertised first, so picking NEAR cannot come from the order of the results
        // alone.
        new TestBand(FAR, -75, 60).advertise();
        TestBand near = new TestBand(NEAR, -40, 80).advertise();
        new ConnectNearestDialogFragment().showNow(activity.getSupportFragmentManager(), "nearest");
        // Back does not close it: only Cancel ends the search.
        dialog("nearest").onBackPressed();
        assertTrue(dialog("nearest").isShowing());
        // The search runs three seconds of the looper clock; the clock stands still once it has
        // stopped, while the strongest band is connected.
        await(() -> {
            // await only runs what is already due, so the clock is moved on by 100 ms per pass
            // while the search runs; once it has stopped, the loop just idles until NEAR is
            // connected.
            if (TestBand.searching()) idleFor(100);
            return engine.getConnectionState(NEAR) == ConnectionState.CONNECTED;
        });
        assertTrue(near.connected());
        // Only the strongest band gets connected, the connecting dialog takes over, and the
        // nearest dialog's fragment is removed.
        assertEquals(ConnectionState.DISCONNECTED, engine.getConnectionState(FAR));
        assertTrue(dialog(EngineFragment.TAG_BAND_CONNECTING).isShowing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("nearest"));
    }

    @Test
    public void lastBandReconnectsTheBandConnectedBefore() {
        // The band is connected and then disconnected through the engine, so it becomes the last
        // band while the engine holds no bands.
        TestBand band = TestBand.connect(engine, NEAR, 80);
        engine.disconnect(NEAR);
        await(() -> engine.getBands().isEmpty());
        assertFalse(band.connected());

        AlertDialog choose = openChoose();
        Button last = choose.getButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(activity.getString(R.string.kgc_connect_choose_dialog_last), last.getText().toString());
        // The last band button, now shown, opens the connecting dialog, and the band is expected
        // to connect again.
        last.performClick();
        idle();
        assertTrue(dialog(ConnectingDialogFragment.class.getName()).isShowing());
        await(band::connected);
    }

    @Test
    public void connectingFollowsTheStatesShowsTheBatteryAndCloses() {
        // hold leaves the connection waiting, so the connecting text can be checked before the
        // band answers.
        TestBand band = new TestBand(NEAR, -40, 73).hold();
        AlertDialog connecting = connectWithDialog();
        idle();
        assertEquals(activity.getString(R.string.connection_state_connecting), message(connecting));

        // Releasing the band and waiting until CONNECTED has reached the listeners brings up the
        // dialog's second message; after 1000 ms of looper time it shows the battery, 73 as 8 of
        // 10, and 2000 ms later it has closed.
        TestBand.awaitConnected(engine, NEAR, band::release);
        assertEquals(activity.getString(R.string.kgc_connecting_dialog_message_2), message(connecting));
        idleFor(1000);
        assertEquals(activity.getString(R.string.kgc_connecting_dialog_message_3, 73, 8), message(connecting));
        idleFor(2000);
        assertFalse(connecting.isShowing());
    }

    @Test
    public void aRefusedConnectionShowsTheReasonAndRetryConnectsAgain() {
        TestBand band = new TestBand(NEAR, -40, 73).hold();
        AlertDialog connecting = connectWithDialog();
        // A failed GATT state change is delivered for the held connection; the dialog is expected
        // to show the failure text and reveal its Retry button.
        band.refuse();
        await(() -> activity.getString(R.string.kgc_disconnected_connection_failed).equals(message(connecting)));
        Button retry = connecting.getButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals("Retry", retry.getText().toString());

        // accept replaces the holding interceptor so that the retried connection is answered;
        // Retry is expected to open a new connecting dialog rather than reuse the old one.
        band.accept();
        retry.performClick();
        idle();
        DialogFragment again = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(EngineFragment.TAG_BAND_CONNECTING);
        assertNotSame(connecting, again.getDialog());
        await(band::connected);
        await(() -> engine.getConnectionState(NEAR) == ConnectionState.CONNECTED);
    }

    @Test
    public void cancelDisconnects() {
        // The band answers at once; Negative on the connecting dialog after it has connected ends
        // the connection, and the engine drops the band.
        TestBand band = new TestBand(NEAR, -40, 73);
        AlertDialog connecting = connectWithDialog();
        await(band::connected);
        click(connecting, DialogInterface.BUTTON_NEGATIVE);
        await(() -> !band.connected());
        await(() -> engine.getBands().isEmpty());
    }
}
