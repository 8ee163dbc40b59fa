package de.galvodor.gesture.common.fragments

import android.os.Bundle
import android.os.Handler
import com.google.android.material.floatingactionbutton.FloatingActionButton
import de.galvodor.gesture.Gesture
import de.galvodor.gesture.common.R
import de.galvodor.gesture.multi.OnGestureListener

/**
 * Default floating action button feedback, showing an icon for each recognized gesture.
 */
open class GestureFloatingActionButtonFragment : EngineFragment() {
    /**
     * Button which represents feedback.
     */
    private var floatingActionButton: FloatingActionButton? = null

    /**
     * Handler used for delayed showing and hiding.
     */
    private val handler = Handler()

    /**
     * Time in milliseconds after which the button is hidden again.
     */
    private val gestureTimeout : Long = 2000

    /**
     * Whether a dark theme is used, icons displayed will be light.
     */
    private var darkTheme : Boolean = false

    /**
     * Runner used for hiding the floating action button.
     */
    private val hideRunner = Runnable { floatingActionButton?.hide() }

    /**
     * Gesture listener which shows the gesture icons. May animate the displaying of new gestures.
     */
    private val gestureListener = object : OnGestureListener {
        override fun onGesture(band: String, gesture: Gesture) {
            // Cancelling the pending hide first means each new gesture restarts the full timeout
            // instead of the button vanishing early from an older gesture's timer.
            handler.removeCallbacks(hideRunner)
            floatingActionButton?.hide()
            // If the button still reports as shown right after hide() was requested, the new icon
            // and show() wait 100 ms so the old icon is not swapped while it is still visible.
            if (floatingActionButton?.isShown==true) {
                handler.postDelayed({
                    setIcon(gesture)
                    floatingActionButton?.show()
                }, 100)
            } else {
                setIcon(gesture)
                floatingActionButton?.show()
            }
            // Scheduled for every gesture, so the button hides 2000 ms after the latest gesture.
            // With the 100 ms delayed show, it stays visible for about 1900 ms.
            handler.postDelayed(hideRunner, gestureTimeout)
        }
    }

    /**
     * Sets new ImageResource on the FAB.
     *
     * @param gesture New gesture which was recognized and displayed
     */
    private fun setIcon(gesture: Gesture) {
        // Gestures with no matching case keep whatever icon was set before, yet the button is
        // still shown and later hidden.
        if (darkTheme)
            when (gesture) {
                Gesture.SWIPE_R -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_swipe_r_light)
                Gesture.SWIPE_L -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_swipe_l_light)
                Gesture.SWIPE_UP -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_swipe_up_light)
                Gesture.SWIPE_DOWN -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_swipe_down_light)
                Gesture.CIRCLE_L -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_circle_l_light)
                Gesture.CIRCLE_R -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_circle_r_light)
                Gesture.ROTATE_LR -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_rotate_l_r_light)
                Gesture.ROTATE_RL -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_rotate_r_l_light)
                Gesture.CHECK_MARK -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_checkmark_light)
                Gesture.CROSS_MARK -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_crossmark_light)
                Gesture.EARTOUCH_L -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_eartouch_l_light)
                Gesture.EARTOUCH_R -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_eartouch_r_light)
                Gesture.TAP -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_tap_light)
                Gesture.DELETE -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_delete_light)
                else -> {
                }
            }
        else
            when (gesture) {
                Gesture.SWIPE_R -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_swipe_r)
                Gesture.SWIPE_L -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_swipe_l)
                Gesture.SWIPE_UP -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_swipe_up)
                Gesture.SWIPE_DOWN -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_swipe_down)
                Gesture.CIRCLE_L -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_circle_l)
                Gesture.CIRCLE_R -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_circle_r)
                Gesture.ROTATE_LR -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_rotate_l_r)
                Gesture.ROTATE_RL -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_rotate_r_l)
                Gesture.CHECK_MARK -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_checkmark)
                Gesture.CROSS_MARK -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_crossmark)
                Gesture.EARTOUCH_L -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_eartouch_l)
                Gesture.EARTOUCH_R -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_eartouch_r)
                Gesture.TAP -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_tap)
                Gesture.DELETE -> floatingActionButton?.setImageResource(R.drawable.ic_gesture_delete)
                else -> {
                }
            }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Theme is read before super.onCreate so it is set before any gesture can arrive.
        // arguments must be present; newInstance always supplies them, but a fragment built
        // without it throws here.
        darkTheme= arguments!!.getBoolean(ARGUMENT_DARK_THEME, false)
        super.onCreate(savedInstanceState)
    }

    /**
     * Set the used floating action button, eg. your view from the attached activity.
     * The button is hidden and made non-clickable.
     *
     * @param floatingActionButton button used to display the gesture feedback
     */
    fun setFloatingActionButton(floatingActionButton: FloatingActionButton) {
        // Until this is called, every button access in the listener, hide runner and icon setter
        // is a null-safe no-op.
        this.floatingActionButton = floatingActionButton
        // A newly attached button starts hidden and non-clickable, so it only appears as feedback
        // after a gesture.
        this.floatingActionButton?.hide()
        this.floatingActionButton?.isClickable = false
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered only between onResume and onPause, so no gesture feedback is
        // shown while the fragment is paused. If engine is null, nothing is registered.
        engine?.registerOnGestureListener(gestureListener)
    }

    override fun onPause() {
        // Unregistered before super.onPause, mirroring the registration order in onResume.
        engine?.unregisterOnGestureListener(gestureListener)
        super.onPause()
    }

    companion object {

        /**
         * Argument key for using dark theme, icons displayed will be light.
         */
        private const val ARGUMENT_DARK_THEME = "ARGUMENT_DARK_THEME"

        /**
         * Creates a new fragment.
         *
         * @return A fragment with prepared arguments
         */
        @JvmStatic
        fun newInstance(): GestureFloatingActionButtonFragment = newInstance(false)

        /**
         * Creates a new fragment.
         *
         * @param darkTheme if we want to use a dark theme for the icons used.
         * @return A fragment with prepared arguments
         */
        @JvmStatic
        fun newInstance(darkTheme: Boolean): GestureFloatingActionButtonFragment {
            // The theme is passed as a fragment argument rather than a field so the bundle can be
            // read again in onCreate when the fragment is recreated.
            val args = Bundle()
            args.putBoolean(ARGUMENT_DARK_THEME, darkTheme)

            val fragment = GestureFloatingActionButtonFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
