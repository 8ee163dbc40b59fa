/*
 * Sets up the trainer screen: it locks portrait when a resource flag asks for it and attaches two
 * headless fragments that run the band-connection and gesture floating action buttons. On first
 * creation the fragments are added; after recreation they are found by tag and bound to the newly
 * inflated buttons. A tap target highlights the connect button, and tapping it presses that
 * button. The activity listens to the engine's connection state, starts airmouse one second after
 * a band connects, and disconnects and unregisters on destroy.
 */
package de.galvodor.trainer

import android.app.AlertDialog
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import de.galvodor.gesture.ConnectionReason
import de.galvodor.gesture.ConnectionState
import de.galvodor.gesture.common.EngineActivity
import de.galvodor.gesture.common.fragments.BandFloatingActionButtonFragment
import de.galvodor.gesture.common.fragments.GestureFloatingActionButtonFragment
import de.galvodor.gesture.multi.OnConnectionStateChangeListener

/**
 * These tags are how the fragments are found again after recreation, so they must match between
 * adding and lookup.
 */
private const val TAG_GESTURE_FAB = "gesture_fab"
private const val TAG_SENSOR_FAB = "sensor_fab"

class TrainerActivity: EngineActivity(), OnConnectionStateChangeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trainer)

        if(resources.getBoolean(R.bool.portrait_only)){
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        checkPermissions()

        // A non-null bundle means the fragment manager has already restored both fragments, and
        // adding them again would create duplicates.
        if(savedInstanceState == null) {
            //Add active fragment for fab connection management
            val topSensorFab = BandFloatingActionButtonFragment.newInstance(BandFloatingActionButtonFragment.ConnectMode.CHOOSE)
            supportFragmentManager.beginTransaction()
                    .add(topSensorFab, TAG_SENSOR_FAB)
                    .commit()
            // The button is handed to the fragment instance directly, so this does not wait for
            // the commit to run.
            topSensorFab.setFloatingActionButton(findViewById(R.id.fab))

            //Gesture recognition fab
            val gestureFab = GestureFloatingActionButtonFragment.newInstance(false)
            supportFragmentManager.beginTransaction()
                    .add(gestureFab, TAG_GESTURE_FAB)
                    .commit()
            gestureFab.setFloatingActionButton(findViewById(R.id.fabGesture))
        } else {
            //Restore button holder in newly created fragments
            (supportFragmentManager.findFragmentByTag(TAG_SENSOR_FAB) as? BandFloatingActionButtonFragment)?.apply {
                // When no fragment with this tag was restored, the safe cast yields null and
                // nothing is bound.
                setFloatingActionButton(findViewById(R.id.fab))
            }
            (supportFragmentManager.findFragmentByTag(TAG_GESTURE_FAB) as? GestureFloatingActionButtonFragment)?.apply {
                setFloatingActionButton(findViewById(R.id.fabGesture))
            }
        }

        // This runs on every onCreate, and because it is not cancelable it closes only through the
        // target.
        TapTargetView.showFor(this,
                TapTarget.forView(findViewById<FloatingActionButton>(R.id.fab), getString(R.string.intro_fab_title), getString(R.string.into_fab_description))
                        .transparentTarget(true)
                        .cancelable(false)
                        .outerCircleColor(R.color.galvodorIcon)
                        .id(1),
                object : TapTargetView.Listener() {
                    override fun onTargetClick(view: TapTargetView) {
                        super.onTargetClick(view)
                        // This forwards the tap so that touching the highlight acts like pressing
                        // the real button.
                        findViewById<FloatingActionButton>(R.id.fab).callOnClick()
                    }
                })
        // If engine is null, no listener is registered and airmouse never starts.
        engine?.registerOnConnectionStateChangeListener(this)
    }

    override fun onDestroy() {
        engine?.disconnect()
        engine?.unregisterOnConnectionStateChangeListener(this)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The activity closes only when quit is chosen; cancel just closes the dialog.
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.quit_dialog_title, getString(R.string.app_name)))
                .setMessage(R.string.quit_dialog_message)
                .setPositiveButton(R.string.quit_dialog_action_quit) { dialog, which ->
                    super.onBackPressed()
                }
                .setNegativeButton(R.string.quit_dialog_action_cancel) { dialog, which ->
                }
                .show()
    }

    override fun onConnectionStateChanged(band: String, state: ConnectionState, reason: ConnectionReason) {
        // Every other state, and the reason, is ignored.
        if(state == ConnectionState.CONNECTED){
            Handler().postDelayed({
                engine?.startAirmouse(band)
            }, 1000)
            // This is logged when the start is scheduled, one second before it actually runs.
            Log.d("Trainer", "start airmouse")
        }
    }
}
