/*
 * Drives TrainerActivity under Robolectric and checks that its screen follows the gesture engine.
 * Each test calls start() to build the activity and take the Engine held by TrainerApplication. It
 * then connects a TestBand to that engine and feeds band events through it to the engine's
 * listeners, the activity's buttons and its options menu. Anything the activity posts or delays is
 * asserted only after idle, idleFor or await has run. The three fields are set anew by start(), so
 * every test must call it before touching them.
 */
package de.galvodor.trainer;

import static de.galvodor.gesture.TestBand.await;
import static de.galvodor.gesture.TestBand.idle;
import static de.galvodor.gesture.TestBand.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.galvodor.gesture.AirmousePalmDirection;
import de.galvodor.gesture.ConnectionState;
import de.galvodor.gesture.Engine;
import de.galvodor.gesture.Gesture;
import de.galvodor.gesture.TestBand;
import de.galvodor.gesture.common.fragments.BandInfoDialogFragment;
import de.galvodor.gesture.common.fragments.BandMenuFragment;
import de.galvodor.gesture.common.fragments.ConnectChooseDialogFragment;
import de.galvodor.gesture.common.fragments.ConnectingDialogFragment;
import de.galvodor.gesture.common.fragments.GestureFloatingActionButtonFragment;
import de.galvodor.gesture.multi.OnAirmouseEventListener;
import de.galvodor.gesture.multi.OnGestureListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TrainerActivityTest {

    /**
     * Address of the band most tests connect. The last test adds a second address so that two
     * bands can be counted.
     */
    private static final String BAND = "C4:7F:51:00:00:01";

    /**
     * All three fields are null until start() fills them for the current test.
     */
    private ActivityController<TrainerActivity> controller;
    private TrainerActivity activity;
    private Engine engine;

    /**
     * setup() takes the activity through create, start and resume, so its views and intro exist
     * when this returns. The test and the activity then share the same engine.
     */
    private void start() {
        controller = Robolectric.buildActivity(TrainerActivity.class).setup();
        activity = controller.get();
        engine = ((TrainerApplication) activity.getApplication()).getEngine();
    }

    /**
     * Compares icons by the resource id that Robolectric's shadow records for the drawable, so a
     * check tells which drawable was set, not how it looks.
     */
    private static int iconOf(FloatingActionButton fab) {
        return shadowOf(fab.getDrawable()).getCreatedFromResId();
    }

    /**
     * Looks a dialog up by the full class name used as its fragment tag. The check is true only
     * while a fragment added under exactly that tag is present.
     */
    private boolean shown(Class<?> dialog) {
        return activity.getSupportFragmentManager().findFragmentByTag(dialog.getName()) != null;
    }

    @Test
    public void startShowsBandButtonAndIntroThatTapsIt() {
        start();
        assertNotNull(engine);
        FloatingActionButton fab = activity.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals(R.drawable.ic_meta_disabled, iconOf(fab));
        // The check is "not VISIBLE" rather than GONE, so either INVISIBLE or GONE passes.
        assertTrue(activity.findViewById(R.id.fabGesture).getVisibility() != View.VISIBLE);
        // Bluetooth is off: the permission check asks to enable it.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Searches only the direct children of the decor view and keeps the last TapTargetView it
        // meets. If none was added, assertNotNull fails.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        TapTargetView intro = null;
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TapTargetView) intro = (TapTargetView) decor.getChildAt(i);
        }
        assertNotNull(intro);
        // Two seconds of main-looper time pass before the tap, so anything the intro shows on a
        // delay has already run.
        idleFor(2000);
        int[] at = new int[2];
        fab.getLocationOnScreen(at);
        // The touch point is the centre of the fab in screen coordinates. For example, a 56 by 56
        // button at (100, 200) gives x = 128 and y = 228.
        float x = at[0] + fab.getWidth() / 2f, y = at[1] + fab.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN and UP share the same time and spot, making a click with no movement. They go
        // straight to the intro view, not through the window.
        intro.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        intro.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertTrue(shown(ConnectChooseDialogFragment.class));
    }

    @Test
    public void backAsksBeforeQuitting() {
        start();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit Galvodor Trainer?", shadowOf(dialog).getTitle().toString());
        // The negative button must leave the activity running. The positive button on a second
        // dialog must finish it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        // Each back press builds a new dialog, and getLatestAlertDialog returns this second one,
        // not the first.
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingTheScreenDisconnectsTheBand() {
        start();
        TestBand.grantAll();
        TestBand band = TestBand.connect(engine, BAND, 73);
        assertTrue(band.connected());
        // Takes the activity down in the order Android uses when the screen closes. The band's
        // state and the engine's state are then awaited rather than asserted at once, because the
        // disconnect may finish after destroy returns.
        controller.pause().stop().destroy();
        await(() -> !band.connected());
        await(() -> engine.getConnectionState(BAND) == ConnectionState.DISCONNECTED);
    }

    @Test
    public void airmouseStartsASecondAfterConnectingAndReportsMoves() {
        start();
        TestBand.grantAll();
        TestBand band = TestBand.connect(engine, BAND, 73);
        // Straight after connecting, airmouse is still off. It must turn on once one second of
        // looper time has passed.
        assertFalse(engine.getAirmouseActive(BAND));
        idleFor(1000);
        assertTrue(engine.getAirmouseActive(BAND));

        List<AirmousePalmDirection> moves = new ArrayList<>();
        OnAirmouseEventListener listener = new OnAirmouseEventListener() {
            @Override
            public void onMove(String b, float x, float y, float z, AirmousePalmDirection direction) {
                assertEquals(BAND, b);
                assertEquals(1.5f, x, 0);
                moves.add(direction);
            }

            @Override
            public void onClick(String b) {
            }
        };
        engine.registerOnAirmouseEventListener(listener);
        // The listener only records directions. Its own assertions check the band address and an x
        // of 1.5, and the test expects this move to arrive as UPWARDS.
        band.sendMove(1.5f, -2f, 0.25f, 2);
        await(() -> moves.size() == 1);
        assertEquals(AirmousePalmDirection.UPWARDS, moves.get(0));

        // After stopAirmouse, a further move must not reach the listener even though it stays
        // registered. idle() lets any delivery run, and the count stays at one.
        engine.stopAirmouse(BAND);
        band.sendMove(1.5f, 0f, 0f, 0);
        idle();
        assertEquals(1, moves.size());
    }

    @Test
    public void gestureButtonShowsEachGestureOfAnActiveBandAndHides() {
        start();
        TestBand.grantAll();
        TestBand band = TestBand.connect(engine, BAND, 73);
        FloatingActionButton fabGesture = activity.findViewById(R.id.fabGesture);

        band.send((byte) 1, (byte) 4); // SWIPE_R while the band is still locked
        idle();
        // A gesture sent before activation must leave the button hidden.
        assertTrue(fabGesture.getVisibility() != View.VISIBLE);

        band.send((byte) 5, (byte) 1); // activation
        band.send((byte) 1, (byte) 4);
        await(() -> fabGesture.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.ic_gesture_swipe_r, iconOf(fabGesture));
        // The next 1.5 s plus the 1 s below put 2.5 s after the swipe. A two-second timer counted
        // from the swipe would already have hidden the button by then.
        idleFor(1500);
        // Timed from when the button's listener has had the TAP: this one is told after it.
        List<Gesture> told = new ArrayList<>();
        OnGestureListener listener = (b, gesture) -> told.add(gesture);
        engine.registerOnGestureListener(listener);
        band.send((byte) 1, (byte) 12); // TAP
        await(() -> told.contains(Gesture.TAP));
        // Unregistered before time moves on, so the list is not touched during the timing checks.
        engine.unregisterOnGestureListener(listener);
        // Hidden two seconds after the last gesture, not the first.
        idleFor(1000);
        // One second after the TAP (2.5 s after the swipe), the TAP icon must still show. After
        // 1.5 s more (2.5 s after the TAP), the button must be hidden.
        assertEquals(R.drawable.ic_gesture_tap, iconOf(fabGesture));
        assertEquals(View.VISIBLE, fabGesture.getVisibility());
        idleFor(1500);
        assertTrue(fabGesture.getVisibility() != View.VISIBLE);

        // With a dark theme the light icons are shown.
        FloatingActionButton darkFab = new FloatingActionButton(activity);
        ((ViewGroup) fabGesture.getParent()).addView(darkFab);
        // A second fragment made with newInstance(true) gets its own button. The swipe below is
        // expected to give it the light variant of the icon.
        GestureFloatingActionButtonFragment dark = GestureFloatingActionButtonFragment.newInstance(true);
        activity.getSupportFragmentManager().beginTransaction().add(dark, "dark").commitNow();
        dark.setFloatingActionButton(darkFab);
        // No activation is sent again, because the band is still active from earlier, so this
        // swipe reaches the new fragment.
        band.send((byte) 1, (byte) 4);
        await(() -> darkFab.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.ic_gesture_swipe_r_light, iconOf(darkFab));
    }

    @Test
    public void bandButtonAndMenuFollowTheBand() {
        start();
        TestBand.grantAll();
        // Adding a CHOOSE-mode menu fragment and rebuilding the options menu makes the sensor item
        // findable, showing the disabled icon before any band connects.
        BandMenuFragment menu = BandMenuFragment.newInstance(BandMenuFragment.ConnectMode.CHOOSE);
        activity.getSupportFragmentManager().beginTransaction().add(menu, "menu").commitNow();
        activity.invalidateOptionsMenu();
        idle();
        FloatingActionButton fab = activity.findViewById(R.id.fab);
        assertEquals(R.drawable.ic_meta_disabled, iconOf(fab));
        Drawable menuIcon = shadowOf(activity).getOptionsMenu().findItem(R.id.sensor_item).getIcon();
        assertEquals(R.drawable.ic_meta_disabled, shadowOf(menuIcon).getCreatedFromResId());
        // Another item of the menu is left to its own handler.
        shadowOf(activity).getOptionsMenu().add(0, 1, 0, "Other");
        // clickMenuItem returns false for the foreign item: the menu fragment leaves it unhandled
        // and opens no chooser.
        assertFalse(shadowOf(activity).clickMenuItem(1));
        assertFalse(shown(ConnectChooseDialogFragment.class));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.sensor_item));
        assertTrue(shown(ConnectChooseDialogFragment.class));

        ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ConnectChooseDialogFragment.class.getName())).dismiss();
        idle();

        // hold() keeps the band from finishing its connection until release(). That leaves time to
        // see the connecting icon and to check that a click then opens ConnectingDialogFragment.
        TestBand band = new TestBand(BAND, -50, 73).hold();
        engine.connect(BAND);
        await(() -> iconOf(fab) == R.drawable.ic_meta_info_more);
        fab.performClick();
        assertTrue(shown(ConnectingDialogFragment.class));

        band.release();
        // Connected but not yet activated shows the locked icon. Activation switches to the
        // battery icon, whose level is the 73 the band was created with.
        await(() -> iconOf(fab) == R.drawable.ic_meta_info_locked);
        band.send((byte) 5, (byte) 1);
        await(() -> iconOf(fab) == R.drawable.ic_meta_battery);
        assertEquals(73, fab.getDrawable().getLevel());
        band.send((byte) 3, (byte) 40, (byte) 0);
        // The battery event must change the level to 40 on the icon that is already shown, with no
        // reconnect needed.
        await(() -> fab.getDrawable().getLevel() == 40);
        menuIcon = shadowOf(activity).getOptionsMenu().findItem(R.id.sensor_item).getIcon();
        assertEquals(R.drawable.ic_meta_battery, shadowOf(menuIcon).getCreatedFromResId());
        // With the band connected and active, a click opens the info dialog instead of the
        // connecting one.
        fab.performClick();
        assertTrue(shown(BandInfoDialogFragment.class));

        // Single-band mode is switched off before the second band connects. With two bands, the
        // fab shows the band-count icon at level 2.
        engine.setSingleBandMode(false);
        TestBand.connect(engine, "C4:7F:51:00:00:02", 73);
        await(() -> iconOf(fab) == R.drawable.ic_meta_info_numbands);
        assertEquals(2, fab.getDrawable().getLevel());
    }
}
