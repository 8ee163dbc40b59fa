/*
 * Drives the band info dialog that the trainer's floating button opens once a band is connected,
 * checking what it shows and what its controls change in the engine and in the default shared
 * preferences. With one band the dialog has a message, a hand toggle group, a stream quality line
 * and an editable title; with single band mode off it becomes a list with one row per band. Bands
 * are played by TestBand, whose notifications feed the engine. Their effects reach the views only
 * after looper and Bluetooth thread work, so state is checked through await, which idles the
 * looper until the condition holds or ten seconds pass.
 */
package de.galvodor.gesture.common.fragments;

import static de.galvodor.gesture.TestBand.await;
import static de.galvodor.gesture.TestBand.idle;
import static de.galvodor.gesture.TestBand.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.button.MaterialButtonToggleGroup;

import de.galvodor.gesture.ConnectionState;
import de.galvodor.gesture.Engine;
import de.galvodor.gesture.Handedness;
import de.galvodor.gesture.TestBand;
import de.galvodor.gesture.common.R;
import de.galvodor.trainer.TrainerActivity;
import de.galvodor.trainer.TrainerApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BandInfoDialogFragmentTest {

    /**
     * A name saved for a band is shown with the address's first two octets, so these give the
     * title suffixes (C4:7F) and (D8:A0).
     */
    private static final String FIRST = "C4:7F:51:00:00:01";
    private static final String SECOND = "D8:A0:11:00:00:02";

    private TrainerActivity activity;
    private Engine engine;

    @Before
    public void setUp() {
        // Everything is granted before the activity is built, so its setup raises no enable
        // request or permission dialog over the dialogs under test.
        TestBand.grantAll();
        activity = Robolectric.setupActivity(TrainerActivity.class);
        engine = ((TrainerApplication) activity.getApplication()).getEngine();
    }

    /**
     * Clicks the floating button and returns the dialog of the fragment tagged with
     * BandInfoDialogFragment's class name; a band must already be connected, because with none
     * connected the button opens the choose dialog instead.
     */
    private AlertDialog openInfo() {
        activity.findViewById(de.galvodor.trainer.R.id.fab).performClick();
        idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(BandInfoDialogFragment.class.getName())).getDialog();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search of the view tree that returns the first EditText it meets, or null when
     * there is none; it finds the name field without relying on an id.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the name dialog from the title's edit button and presses the given button. */
    private void rename(AlertDialog info, String name, int button) {
        info.findViewById(R.id.edit_button).performClick();
        idle();
        AlertDialog names = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = editText(names.getWindow().getDecorView());
        // A null name leaves the field as the dialog filled it, which the Reset case depends on.
        if (name != null) input.setText(name);
        // Reset is expected to put the address back into the field without closing the dialog, so
        // the positive button is pressed afterwards to apply it; because the check compares
        // against FIRST, this path only works for the first band.
        if (button == DialogInterface.BUTTON_NEUTRAL) {
            names.getButton(button).performClick();
            assertEquals(FIRST, input.getText().toString());
            button = DialogInterface.BUTTON_POSITIVE;
        }
        names.getButton(button).performClick();
        idle();
    }

    @Test
    public void oneBandShowsItsStateAndSetsHandednessNameAndDisconnects() {
        // The band connects with battery 73 and is not yet activated, so the dialog opens in its
        // locked state.
        TestBand band = TestBand.connect(engine, FIRST, 73);
        // Opened while the band is locked: its battery and hand show once it is activated.
        AlertDialog info = openInfo();
        // Event 5 with 1 activates the band and event 4 carries a stream quality, here 55; the
        // message is then expected to show 73 percent as 8 of 10, and the right hand is expected
        // to be checked.
        band.send((byte) 5, (byte) 1);
        band.send((byte) 4, (byte) 55);
        await(() -> text(info.getWindow().getDecorView(), android.R.id.message).equals(activity.getString(R.string.kgc_band_info_dialog_message, 73, 8)));
        MaterialButtonToggleGroup hands = info.findViewById(R.id.handed_button_group);
        await(() -> hands.getCheckedButtonId() == R.id.right_hand_switch);
        await(() -> text(info.getWindow().getDecorView(), R.id.stream_quality_text).equals(activity.getString(R.string.stream_quality_label, 55)));
        // A quality of 55 is expected to map to the two-bar signal icon, and a value of -1 sent
        // afterwards turns the line into the unavailable text.
        assertEquals(R.drawable.ic_signal_wifi_2_bar_black_24dp,
                shadowOf(((ImageView) info.findViewById(R.id.stream_quality_img)).getDrawable()).getCreatedFromResId());
        band.send((byte) 4, (byte) -1);
        await(() -> text(info.getWindow().getDecorView(), R.id.stream_quality_text).equals(activity.getString(R.string.stream_quality_unavailable)));

        // The engine takes the new hand asynchronously, hence the await; a second tap on the
        // already checked button must not uncheck it.
        info.findViewById(R.id.left_hand_switch).performClick();
        await(() -> engine.getHandedness(FIRST) == Handedness.LEFT_HANDED);
        // Tapped again, the checked hand stays checked.
        info.findViewById(R.id.left_hand_switch).performClick();
        assertEquals(R.id.left_hand_switch, hands.getCheckedButtonId());

        // Named, kept in the preferences and shown with the address's start; Cancel keeps it;
        // Reset gives the address back.
        assertEquals("Band " + FIRST, text(info.getWindow().getDecorView(), R.id.title_text));
        // Positive stores the name under Galvodor_name_ plus the address, and the title becomes
        // the name followed by the address's first two octets; Negative leaves the stored name as
        // it was; Reset removes the key, and the title falls back to Band plus the address.
        rename(info, "Lefty", DialogInterface.BUTTON_POSITIVE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("Lefty", prefs.getString("Galvodor_name_" + FIRST, null));
        assertEquals("Lefty (C4:7F)", text(info.getWindow().getDecorView(), R.id.title_text));
        rename(info, "Other", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Lefty", prefs.getString("Galvodor_name_" + FIRST, null));
        rename(info, null, DialogInterface.BUTTON_NEUTRAL);
        assertNull(prefs.getString("Galvodor_name_" + FIRST, null));
        assertEquals("Band " + FIRST, text(info.getWindow().getDecorView(), R.id.title_text));

        // Event 5 with 0 deactivates the band, which replaces the battery message with the
        // inactive text.
        band.send((byte) 5, (byte) 0);
        await(() -> text(info.getWindow().getDecorView(), android.R.id.message).equals(activity.getString(R.string.kgc_band_info_dialog_message_inactive)));

        // The positive button is expected to end the band's connection, which shows on its latest
        // GATT.
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        await(() -> !band.connected());
    }

    @Test
    public void severalBandsGetARowEachThatActsOnItsBandOnly() {
        // Single band mode is turned off so that connecting the second band keeps the first one
        // connected, as the final assertions confirm.
        engine.setSingleBandMode(false);
        TestBand first = TestBand.connect(engine, FIRST, 73);
        TestBand second = TestBand.connect(engine, SECOND, 41);
        // Only the first band is activated, and its state is awaited before the dialog opens so
        // that its row is drawn as active; the second band's name is committed synchronously for
        // the same reason.
        first.send((byte) 5, (byte) 1);
        await(() -> engine.getActivationState(FIRST) == de.galvodor.gesture.ActivationState.ACTIVE);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("Galvodor_name_" + SECOND, "Righty").commit();

        ListView list = openInfo().getListView();
        ListAdapter rows = list.getAdapter();
        assertEquals(2, rows.getCount());
        // Rows are built fresh from the adapter with no recycled view; the battery column is
        // expected to show 73 as 73% (8/10) and 41 as 41% (5/10).
        View row1 = rows.getView(0, null, list);
        View row2 = rows.getView(1, null, list);
        assertEquals(FIRST, text(row1, R.id.sensor_address));
        assertEquals(activity.getString(R.string.activation_state_active), text(row1, R.id.sensor_activation_state));
        assertEquals("73% (8/10)", text(row1, R.id.sensor_battey));
        assertEquals("Righty (D8:A0)", text(row2, R.id.sensor_address));
        assertEquals(activity.getString(R.string.activation_state_inactive), text(row2, R.id.sensor_activation_state));
        assertEquals("41% (5/10)", text(row2, R.id.sensor_battey));

        // A hand set in one row changes only that row's band: the second becomes left handed while
        // the first stays right handed, and right checked on the first row stays checked.
        row2.findViewById(R.id.left_hand_switch_list).performClick();
        await(() -> engine.getHandedness(SECOND) == Handedness.LEFT_HANDED);
        assertEquals(Handedness.RIGHT_HANDED, engine.getHandedness(FIRST));
        row1.findViewById(R.id.right_hand_switch_list).performClick();
        assertEquals(R.id.right_hand_switch_list,
                ((MaterialButtonToggleGroup) row1.findViewById(R.id.handed_button_group_list)).getCheckedButtonId());

        // The first row's disconnect button removes that band from the adapter, which leaves only
        // the second band, still connected both in the engine and on its GATT.
        row1.findViewById(R.id.button_disconnect).performClick();
        await(() -> rows.getCount() == 1);
        assertFalse(first.connected());
        assertEquals(SECOND, ((de.galvodor.gesture.common.BandPropertiesAdapter.BandProperties) rows.getItem(0)).getAddress());
        assertEquals(ConnectionState.CONNECTED, engine.getConnectionState(SECOND));
        assertEquals(true, second.connected());
    }
}
