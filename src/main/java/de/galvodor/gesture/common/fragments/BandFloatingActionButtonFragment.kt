/*
 * Drives a floating action button that mirrors the engine's bands and opens the matching
 * connection or info dialog when tapped. The button is attached through setFloatingActionButton,
 * which hooks its click handler and paints the icon. After that, updateIcon repaints on resume and
 * on every connection, activation or battery callback, and those callbacks are registered only
 * between onResume and onPause. Both updateIcon and onFabClicked branch first on the band count
 * (zero, one, more) and, for a single band, on its connection state. The connect mode arrives as
 * an enum ordinal in the fragment arguments and is read once in onCreate.
 */
package de.galvodor.gesture.common.fragments

import android.graphics.drawable.LevelListDrawable
import android.os.Bundle
import com.google.android.material.floatingactionbutton.FloatingActionButton
import de.galvodor.gesture.ActivationState
import de.galvodor.gesture.ConnectionReason
import de.galvodor.gesture.ConnectionState
import de.galvodor.gesture.common.R
import de.galvodor.gesture.multi.OnActivationStateChangeListener
import de.galvodor.gesture.multi.OnBatteryChangeListener
import de.galvodor.gesture.multi.OnConnectionStateChangeListener

open class BandFloatingActionButtonFragment : EngineFragment() {
    /**
     * Chooses which connect dialog a tap opens while no band is connected, and NONE opens nothing.
     * The arguments store the ordinal, so reordering these constants changes what existing
     * arguments mean.
     */
    enum class ConnectMode {
        NONE,
        CHOOSE,
        NEAREST,
        SELECT
    }

    /**
     * Default used until onCreate reads the arguments.
     */
    private var connectMode: ConnectMode = ConnectMode.CHOOSE


    /**
     * Like the battery and activation listeners below, this ignores its parameters and repaints
     * from the engine's current state, so the icon does not depend on which event arrived.
     */
    private val connectionStateChangeListener: OnConnectionStateChangeListener =
        object : OnConnectionStateChangeListener {
            override fun onConnectionStateChanged(
                band: String,
                state: ConnectionState,
                reason: ConnectionReason
            ) {
                updateIcon()
            }
        }

    private val batteryChangeListener: OnBatteryChangeListener = object : OnBatteryChangeListener {
        override fun onBatteryChanged(
            band: String,
            level: Int,
            chargeState: Boolean,
            powerGood: Boolean
        ) {
            updateIcon()
        }
    }

    private val activationStateChangeListener: OnActivationStateChangeListener =
        object : OnActivationStateChangeListener {
            override fun onActivationStateChanged(band: String, state: ActivationState) {
                updateIcon()
            }
        }


    private var floatingActionButton: FloatingActionButton? = null

    /**
     * The immediate updateIcon paints the button without waiting for an engine callback, whether
     * this is called before or after onResume.
     */
    fun setFloatingActionButton(floatingActionButton: FloatingActionButton) {
        this.floatingActionButton = floatingActionButton

        this.floatingActionButton?.setOnClickListener { onFabClicked() }

        updateIcon()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments this falls back to CHOOSE, but arguments lacking the key give getInt's
        // default of 0, which is NONE. An ordinal outside the enum range throws.
        connectMode =
            ConnectMode.values()[arguments?.getInt(ARGUMENT_CONNECT_MODE) ?: ConnectMode.CHOOSE.ordinal]
    }


    override fun onResume() {
        super.onResume()

        // Repaints first because state changes during the pause were not delivered while the
        // listeners were unregistered.
        updateIcon()

        engine?.registerOnConnectionStateChangeListener(connectionStateChangeListener)
        engine?.registerOnActivationStateChangeListener(activationStateChangeListener)
        engine?.registerOnBatteryChangeListener(batteryChangeListener)
    }


    override fun onPause() {
        // Must mirror the registrations in onResume with the same listener instances, which is why
        // they are held in fields.
        engine?.unregisterOnConnectionStateChangeListener(connectionStateChangeListener)
        engine?.unregisterOnActivationStateChangeListener(activationStateChangeListener)
        engine?.unregisterOnBatteryChangeListener(batteryChangeListener)

        super.onPause()
    }


    /**
     * No bands shows the disabled icon. One band shows a battery, locked, busy or disabled icon
     * depending on its states. More bands show a count icon whose level equals the band count.
     */
    private fun updateIcon() {
        when (val size = engine?.bands?.size ?: 0) {
            0 -> floatingActionButton?.setImageResource(R.drawable.ic_meta_disabled)

            1 -> {
                val band: String?

                try {
                    band = engine?.bands?.get(0)
                } catch (ex: IndexOutOfBoundsException) {
                    return
                }

                when (engine?.getConnectionState(band)) {
                    ConnectionState.CONNECTED -> {
                        // Battery icon at level 0 stays as the fallback for activation states
                        // other than ACTIVE and INACTIVE.
                        floatingActionButton?.setImageResource(R.drawable.ic_meta_battery)

                        (floatingActionButton?.drawable as? LevelListDrawable)?.level = 0

                        // For ACTIVE the level is set on the drawable now on the button. For
                        // example, a battery reading of 80 sets level 80 on the level list.
                        when (engine!!.getActivationState(band)) {
                            ActivationState.ACTIVE -> {
                                floatingActionButton?.setImageResource(R.drawable.ic_meta_battery)

                                (floatingActionButton?.drawable as? LevelListDrawable)?.level =
                                    engine!!.getBattery(band)
                            }

                            ActivationState.INACTIVE -> floatingActionButton?.setImageResource(R.drawable.ic_meta_info_locked)

                            else -> {}
                        }
                    }

                    // The transitional states share one busy icon, while DISCONNECTED and any
                    // other state fall through to the disabled icon.
                    ConnectionState.CONNECTING,
                    ConnectionState.RECONNECTING,
                    ConnectionState.DISCONNECTING -> floatingActionButton?.setImageResource(R.drawable.ic_meta_info_more)

                    else -> floatingActionButton?.setImageResource(R.drawable.ic_meta_disabled)
                }
            }

            else -> {
                // Example: three bands set level 3, so the level-list resource shows the item
                // covering 3.
                floatingActionButton?.setImageResource(R.drawable.ic_meta_info_numbands)

                (floatingActionButton?.drawable as? LevelListDrawable)?.level = size
            }
        }
    }

    /**
     * Branches like updateIcon, so a tap opens the dialog that matches the icon shown. Each dialog
     * is tagged with its class name and shown synchronously with showNow.
     */
    private fun onFabClicked() {
        val bands = engine?.bands
        when (bands?.size ?: 0) {
            0 -> when (connectMode) {
                ConnectMode.CHOOSE -> ConnectChooseDialogFragment().showNow(
                    activity!!.supportFragmentManager,
                    ConnectChooseDialogFragment::class.java.name
                )
                ConnectMode.NEAREST -> ConnectNearestDialogFragment().showNow(
                    activity!!.supportFragmentManager,
                    ConnectNearestDialogFragment::class.java.name
                )
                ConnectMode.SELECT -> ConnectListDialogFragment().showNow(
                    activity!!.supportFragmentManager,
                    ConnectListDialogFragment::class.java.name
                )

                else -> {}
            }

            1 -> {
                // bands is non-null here because a null list counts as size 0.
                val band = bands!![0]
                when (engine?.getConnectionState(band)) {
                    ConnectionState.CONNECTED -> BandInfoDialogFragment.newInstance().showNow(
                        activity!!.supportFragmentManager,
                        BandInfoDialogFragment::class.java.name
                    )

                    // A disconnected single band is handled like having no bands, so the connect
                    // mode picks the dialog.
                    ConnectionState.DISCONNECTED -> when (connectMode) {
                        ConnectMode.CHOOSE -> ConnectChooseDialogFragment().showNow(
                            activity!!.supportFragmentManager,
                            ConnectChooseDialogFragment::class.java.name
                        )
                        ConnectMode.NEAREST -> ConnectNearestDialogFragment().showNow(
                            activity!!.supportFragmentManager,
                            ConnectNearestDialogFragment::class.java.name
                        )
                        ConnectMode.SELECT -> ConnectListDialogFragment().showNow(
                            activity!!.supportFragmentManager,
                            ConnectListDialogFragment::class.java.name
                        )

                        else -> {}
                    }

                    ConnectionState.CONNECTING, ConnectionState.RECONNECTING, ConnectionState.DISCONNECTING -> ConnectingDialogFragment().showNow(
                        activity!!.supportFragmentManager,
                        ConnectingDialogFragment::class.java.name
                    )

                    else -> {}
                }
            }

            else -> BandInfoDialogFragment.newInstance().showNow(
                activity!!.supportFragmentManager,
                BandInfoDialogFragment::class.java.name
            )
        }
    }

    companion object {
        /**
         * Key under which newInstance stores the mode ordinal for onCreate.
         */
        private const val ARGUMENT_CONNECT_MODE = "ARGUMENT_CONNECT_MODE"

        @JvmStatic
        fun newInstance(): BandFloatingActionButtonFragment {
            return newInstance(ConnectMode.CHOOSE)
        }

        /**
         * Stores the ordinal rather than the enum in the arguments bundle, which onCreate maps
         * back through ConnectMode.values().
         */
        @JvmStatic
        fun newInstance(mode: ConnectMode): BandFloatingActionButtonFragment {
            val args = Bundle()
            args.putInt(ARGUMENT_CONNECT_MODE, mode.ordinal)

            val fragment = BandFloatingActionButtonFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
