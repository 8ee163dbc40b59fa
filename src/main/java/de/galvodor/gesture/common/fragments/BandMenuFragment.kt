/*
 * Shows one menu icon that sums up the engine's bands (how many, connection, activation, battery)
 * and opens a dialog when it is tapped. While resumed, three engine listeners call
 * invalidateOptionsMenu on any change; the framework then runs onCreateOptionsMenu, which inflates
 * the menu, stores sensorItem and calls updateIcon. The dialog chosen on a tap depends on the band
 * count, the single band's connection state and the ConnectMode read from the arguments in
 * onCreate. A public no-argument onOptionsItemSelected runs the same dialog choice without a
 * MenuItem.
 */
package de.galvodor.gesture.common.fragments

import android.graphics.drawable.LevelListDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import de.galvodor.gesture.ActivationState
import de.galvodor.gesture.ConnectionReason
import de.galvodor.gesture.ConnectionState
import de.galvodor.gesture.common.R
import de.galvodor.gesture.multi.OnActivationStateChangeListener
import de.galvodor.gesture.multi.OnBatteryChangeListener
import de.galvodor.gesture.multi.OnConnectionStateChangeListener

class BandMenuFragment() : EngineFragment() {


    /**
     * Picks the connect dialog used when there is no band, or the only band is DISCONNECTED:
     * CHOOSE, NEAREST and SELECT each open their own dialog, NONE opens none. The mode travels
     * through the arguments Bundle as its ordinal.
     */
    enum class ConnectMode {
        NONE,
        CHOOSE,
        NEAREST,
        SELECT
    }

    /**
     * Null until onCreateOptionsMenu runs; every use goes through a safe call, so updateIcon
     * before that point changes nothing.
     */
    private var sensorItem: MenuItem? = null
    /**
     * NONE only until onCreate replaces it with the mode from the arguments.
     */
    private var connectMode = ConnectMode.NONE

    companion object {

        private val ARGUMENT_CONNECT_MODE = "ARGUMENT_CONNECT_MODE"

        /**
         * Stores NONE, so tapping the item with no bands opens no dialog.
         */
        @JvmStatic
        fun newInstance(): BandMenuFragment {
            return newInstance(ConnectMode.NONE)
        }

        @JvmStatic
        fun newInstance(mode: ConnectMode): BandMenuFragment {
            val args = Bundle()
            args.putInt(ARGUMENT_CONNECT_MODE, mode.ordinal)
            val fragment = BandMenuFragment()
            fragment.arguments = args
            return fragment
        }
    }

    init {
        // Set in init, so every instance has a menu, including ones the framework rebuilds through
        // the empty constructor.
        setHasOptionsMenu(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // retrieve connection mode from parameters
        // Without arguments the mode falls back to CHOOSE, not the NONE that newInstance() stores.
        // The ordinal indexes values(), so reordering or inserting enum constants changes which
        // mode a stored Bundle restores.
        connectMode = ConnectMode.values()[arguments?.getInt(ARGUMENT_CONNECT_MODE) ?: ConnectMode.CHOOSE.ordinal]
    }

    override fun onResume() {
        super.onResume()
        // Listeners are live only between onResume and onPause; updateIcon here catches changes
        // made while paused.
        engine?.registerOnConnectionStateChangeListener(connectionStateChangeListener)
        engine?.registerOnActivationStateChangeListener(activationStateChangeListener)
        engine?.registerOnBatteryChangeListener(batteryChangeListener)
        updateIcon()
    }

    override fun onPause() {
        // Unregistering before super.onPause stops callbacks that use activity!!, which throws
        // once the fragment is detached.
        engine?.unregisterOnConnectionStateChangeListener(connectionStateChangeListener)
        engine?.unregisterOnActivationStateChangeListener(activationStateChangeListener)
        engine?.unregisterOnBatteryChangeListener(batteryChangeListener)
        super.onPause()
    }

    /**
     * Count 0 gives the disabled icon; count 1 gives an icon from that band's connection and
     * activation state; count 2 or more gives the numbands icon with its level set to the count.
     */
    private fun updateIcon() {
        val bands = engine?.bands
        val count = if (bands != null) bands.size else 0
        if (count == 1) {

            // Retrieve band from list
            val band: String?
            try {
                // Reads the list again instead of using bands; if it became empty in between, the
                // method returns and leaves the old icon in place.
                band = engine?.bands?.get(0)
            } catch (e: IndexOutOfBoundsException) {
                // This should not happen ...
                return
            }

            // check connection state
            val connectionState = engine?.getConnectionState(band)
            // A null state, for example when engine is null, is shown as disconnected.
            if (connectionState != null) {
                when (connectionState) {
                    ConnectionState.CONNECTED -> {
                        // Sets the battery icon at level 0 first; it stays that way only when the
                        // activation state is neither INACTIVE nor ACTIVE.
                        sensorItem?.setIcon(R.drawable.ic_meta_battery)
                        val backgroundLayer = sensorItem?.icon as? LevelListDrawable
                        backgroundLayer?.level = 0

                        // check if band is locked
                        val activationState = engine!!.getActivationState(band)
                        when (activationState) {
                            ActivationState.INACTIVE -> {
                                sensorItem?.setIcon(R.drawable.ic_meta_info_locked)
                            }
                            ActivationState.ACTIVE -> {
                                sensorItem?.setIcon(R.drawable.ic_meta_battery)
                                val drawable = sensorItem?.icon as? LevelListDrawable
                                if (drawable != null) {
                                    // The battery value becomes the drawable level, and
                                    // LevelListDrawable shows the item whose level range holds it.
                                    drawable.level = engine!!.getBattery(band)
                                }
                            }
                            else -> {
                                // do nothing
                            }
                        }
                        return
                    }
                    // All three transitional states share one icon.
                    ConnectionState.CONNECTING, ConnectionState.DISCONNECTING, ConnectionState.RECONNECTING ->
                        // show connecting icon
                        sensorItem?.setIcon(R.drawable.ic_meta_info_more)
                    else ->
                        // disconnected
                        sensorItem?.setIcon(R.drawable.ic_meta_disabled)
                }
            } else {
                // disconnected
                sensorItem?.setIcon(R.drawable.ic_meta_disabled)
            }
        } else if (count >= 2) {
            // Example: three bands set level 3, so the LevelListDrawable shows the item whose
            // range holds 3.
            sensorItem?.setIcon(R.drawable.ic_meta_info_numbands)
            val backgroundLayer = sensorItem?.icon as? LevelListDrawable
            backgroundLayer?.level = count
        } else {
            // disabled
            sensorItem?.setIcon(R.drawable.ic_meta_disabled)
        }
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The inflated icon is only a starting point; updateIcon replaces it right away, and every
        // invalidateOptionsMenu runs this method again.
        inflater.inflate(R.menu.kgc_sensor_info_menu, menu)
        // find item
        sensorItem = menu.findItem(R.id.sensor_item)
        updateIcon()
    }

    /**
     * Consumes clicks on the sensor item; other items are left to their own handlers.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the sensor item is handled here; any other id goes to the default handling.
        if (item.itemId != R.id.sensor_item) return super.onOptionsItemSelected(item)
        val bands = engine?.bands
        val count = if (bands != null) bands.size else 0
        // With no bands the tap becomes a connect attempt, and connectMode picks the dialog.
        if (count == 0) {
            // no connected bands
            when (connectMode) {
                ConnectMode.CHOOSE -> {
                    val choose = ConnectChooseDialogFragment()
                    // showNow adds the dialog at once, with the class name as its tag; activity!!
                    // throws if the fragment is detached.
                    choose.showNow(activity!!.supportFragmentManager,
                            ConnectChooseDialogFragment::class.java.name)
                }
                ConnectMode.NEAREST -> {
                    val nearest = ConnectNearestDialogFragment()
                    nearest.showNow(activity!!.supportFragmentManager,
                            ConnectNearestDialogFragment::class.java.name)
                }
                ConnectMode.SELECT -> {
                    val select = ConnectListDialogFragment()
                    select.showNow(activity!!.supportFragmentManager,
                            ConnectListDialogFragment::class.java.name)
                }
                // NONE opens no dialog, but the click is still reported as handled.
                ConnectMode.NONE -> {
                }
            }
        } else if (count == 1) {
            // check connection state
            val band = bands!![0]
            // A null state falls through to the empty else branch, so no dialog opens.
            var connectionState: ConnectionState? = engine?.getConnectionState(band)
            when (connectionState) {
                ConnectionState.CONNECTED -> {
                    // connected
                    val bandInfo = BandInfoDialogFragment.newInstance()
                    // A connected single band opens the info dialog.
                    bandInfo.showNow(activity!!.supportFragmentManager,
                            BandInfoDialogFragment::class.java.name)
                }
                // A disconnected single band uses the same mode-based dispatch as the zero-band
                // case.
                ConnectionState.DISCONNECTED -> // disabled
                    when (connectMode) {
                        ConnectMode.CHOOSE -> {
                            val choose = ConnectChooseDialogFragment()
                            choose.showNow(activity!!.supportFragmentManager,
                                    ConnectChooseDialogFragment::class.java.name)
                        }
                        ConnectMode.NEAREST -> {
                            val nearest = ConnectNearestDialogFragment()
                            nearest.showNow(activity!!.supportFragmentManager,
                                    ConnectNearestDialogFragment::class.java.name)
                        }
                        ConnectMode.SELECT -> {
                            val select = ConnectListDialogFragment()
                            select.showNow(activity!!.supportFragmentManager,
                                    ConnectListDialogFragment::class.java.name)
                        }
                        ConnectMode.NONE -> {
                        }
                    }
                // While a band is changing state, a tap opens the connecting dialog instead of a
                // new connect.
                ConnectionState.CONNECTING, ConnectionState.RECONNECTING, ConnectionState.DISCONNECTING -> {
                    val connecting = ConnectingDialogFragment()
                    connecting.showNow(activity!!.supportFragmentManager,
                            ConnectingDialogFragment::class.java.name)
                }
                else -> {
                }
            }
        } else {
            // multi mode
            val bandInfo = BandInfoDialogFragment.newInstance()
            bandInfo.showNow(activity!!.supportFragmentManager,
                    BandInfoDialogFragment::class.java.name)
        }
        // true marks the sensor click as consumed, even when no dialog was shown.
        return true
    }

    /**
     * Runs the same branches as the override above without checking an item id, and always returns
     * true; a change to one set of branches has to be made in the other too.
     */
    fun onOptionsItemSelected(): Boolean {
        val bands = engine?.bands
        val count = if (bands != null) bands.size else 0
        if (count == 0) {
            // no connected bands
            when (connectMode) {
                ConnectMode.CHOOSE -> {
                    val choose = ConnectChooseDialogFragment()
                    choose.showNow(activity!!.supportFragmentManager,
                            ConnectChooseDialogFragment::class.java.name)
                }
                ConnectMode.NEAREST -> {
                    val nearest = ConnectNearestDialogFragment()
                    nearest.showNow(activity!!.supportFragmentManager,
                            ConnectNearestDialogFragment::class.java.name)
                }
                ConnectMode.SELECT -> {
                    val select = ConnectListDialogFragment()
                    select.showNow(activity!!.supportFragmentManager,
                            ConnectListDialogFragment::class.java.name)
                }
                ConnectMode.NONE -> {
                }
            }
        } else if (count == 1) {
            // check connection state
            val band = bands!![0]
            // A null state matches no named branch and ends in the empty else.
            var connectionState: ConnectionState? = engine?.getConnectionState(band)
            when (connectionState) {
                ConnectionState.CONNECTED -> {
                    // connected
                    val bandInfo = BandInfoDialogFragment.newInstance()
                    bandInfo.showNow(activity!!.supportFragmentManager,
                            BandInfoDialogFragment::class.java.name)
                }
                ConnectionState.DISCONNECTED ->
                    // disabled
                    when (connectMode) {
                        ConnectMode.CHOOSE -> {
                            val choose = ConnectChooseDialogFragment()
                            choose.showNow(activity!!.supportFragmentManager,
                                    ConnectChooseDialogFragment::class.java.name)
                        }
                        ConnectMode.NEAREST -> {
                            val nearest = ConnectNearestDialogFragment()
                            nearest.showNow(activity!!.supportFragmentManager,
                                    ConnectNearestDialogFragment::class.java.name)
                        }
                        ConnectMode.SELECT -> {
                            val select = ConnectListDialogFragment()
                            select.showNow(activity!!.supportFragmentManager,
                                    ConnectListDialogFragment::class.java.name)
                        }
                        ConnectMode.NONE -> {
                        }
                    }
                ConnectionState.CONNECTING, ConnectionState.RECONNECTING, ConnectionState.DISCONNECTING -> {
                    val connecting = ConnectingDialogFragment()
                    connecting.showNow(activity!!.supportFragmentManager,
                            ConnectingDialogFragment::class.java.name)
                }
                else -> {
                }
            }
        } else {
            // multi mode
            val bandInfo = BandInfoDialogFragment.newInstance()
            // Two or more bands open the info dialog, as in the override.
            bandInfo.showNow(activity!!.supportFragmentManager,
                    BandInfoDialogFragment::class.java.name)
        }
        return true
    }

    /**
     * Ignores which band changed and to what state; it only invalidates the menu, which leads to
     * onCreateOptionsMenu and updateIcon.
     */
    private val connectionStateChangeListener = object : OnConnectionStateChangeListener {
        override fun onConnectionStateChanged(band: String, state: ConnectionState, reason: ConnectionReason) {
            activity!!.invalidateOptionsMenu()
        }
    }

    /**
     * Any battery report rebuilds the menu, so the battery level shown for a single active band
     * follows it.
     */
    private val batteryChangeListener = object : OnBatteryChangeListener {
        override fun onBatteryChanged(band: String, level: Int, charging: Boolean, lowBattery: Boolean) {
            activity!!.invalidateOptionsMenu()
        }
    }

    /**
     * Activation changes switch a connected band between the locked icon and the battery icon
     * through the menu rebuild.
     */
    private val activationStateChangeListener = object : OnActivationStateChangeListener {
        override fun onActivationStateChanged(band: String, state: ActivationState) {
            activity!!.invalidateOptionsMenu()
        }
    }
}
