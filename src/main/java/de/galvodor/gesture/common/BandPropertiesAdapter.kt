package de.galvodor.gesture.common

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.LevelListDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.preference.PreferenceManager
import com.google.android.material.button.MaterialButtonToggleGroup
import de.galvodor.gesture.ActivationState
import de.galvodor.gesture.ConnectionReason
import de.galvodor.gesture.ConnectionState
import de.galvodor.gesture.Engine
import de.galvodor.gesture.Handedness

/**
 * Array adapter for your band properties. Uses a custom layout item (R.layout.kgc_band_details_item by **default**).
 */
class BandPropertiesAdapter @JvmOverloads constructor(val engine: Engine, context: Context, private val itemLayout: Int = R.layout.kgc_band_details_item): ArrayAdapter<BandPropertiesAdapter.BandProperties>(context, itemLayout)
{
    /**
     * Mutable row model; the notify methods change its fields in place and then refresh the list.
     */
    inner class BandProperties(val address: String, var battery: Int, var streamQuality: Int, var activationState: ActivationState,
                         var connectionState: ConnectionState, var handedness: Handedness)
    {
    }

    /**
     * Should not be used! Exception throw.
     */
    override fun add(item: BandProperties?) {
        // Items are managed only through the notify methods and showCurrentSensors, which keep one
        // row per band address.
        throw IllegalStateException("Do not add items manual")
    }

    /**
     * Should not be used! Exception throw.
     */
    override fun addAll(vararg items: BandProperties?) {
        throw IllegalStateException("Do not add items manual")
    }

    /**
     * Should not be used! Exception throw.
     */
    override fun addAll(collection: MutableCollection<out BandProperties>) {
        throw IllegalStateException("Do not add items manual")
    }

    /**
     * This method will update the band properties after the quality of the connection if one has been changed.
     * @param[band] address of the changed band.
     * @param[quality] value of the quality in [0, 100].
     */
    fun notifyStreamQualityChanged(band: String, quality : Int) {
        // Updates for a band that is not listed are ignored, but the list is still refreshed.
        val value = getItemForBand(band)
        value?.streamQuality = quality
        notifyDataSetChanged()
    }

    /**
     * This method will update your data after the battery status of a sensor has changed.
     * @param[band] address of the changed sensor.
     * @param[batteryPercent] present value of the battery state ([0, 100]).
     * @param[batteryCharging] whether the band is charging (not displayed).
     * @param[batteryPowered] whether the band is powered (not displayed).
     */
    fun notifyBatteryChanged(band: String, batteryPercent: Int, batteryCharging: Boolean, batteryPowered: Boolean) {
        val value = getItemForBand(band)
        value?.battery = batteryPercent
        notifyDataSetChanged()
    }

    /**
     * This method updates the visual representation of the activation state change for the given band address.
     * @param[band] address of the changed sensor.
     * @param[state] present internal state of the activation, available [ActivationState].
     */
    fun notifyActivationStateChanged(band: String, state: ActivationState) {
        val value = getItemForBand(band)
        value?.activationState = state
        notifyDataSetChanged()
    }

    /**
     * This method will update your data after the handedness of a sensor has changed.
     * @param[band] address of the changed sensor.
     * @param[handedness] present state of the handedness, available [Handedness].
     */
    fun notifyHandednessChanged(band: String, handedness: Handedness) {
        val value = getItemForBand(band)
        value?.handedness = handedness
        notifyDataSetChanged()
    }

    /**
     * Updates the visual representation of the connection state of a given band.
     * @param[band] address of the changed sensor.
     * @param[state] present internal state of the connection, available [ConnectionState].
     * @param[reason] reason of the connection state change, available [ConnectionReason].
     */
    fun notifyConnectionStateChanged(band: String, state: ConnectionState, reason: ConnectionReason) {
        when(state) {
            ConnectionState.DISCONNECTED -> {
                val value = getItemForBand(band)
                // Removes the row when the band disconnects; if the band is not listed, a null is
                // passed to remove.
                super.remove(value)
            }
            else -> {
                val value = getItemForBand(band)
                if(value != null) {
                    value.connectionState = state
                    notifyDataSetChanged()
                } else {
                    // A band not yet listed is added with every property read fresh from the
                    // engine, so no earlier notification for it is needed.
                    val bandsPropertiesBattery = engine.getBattery(band)
                    val bandsPropertiesQuality = engine.getStreamQuality(band)
                    val bandsPropertiesActivationState = engine.getActivationState(band)
                    val bandsPropertiesConnectionState = engine.getConnectionState(band)
                    val bandsPropertiesHandedness = engine.getHandedness(band)
                    super.add(
                        BandProperties(
                            band, bandsPropertiesBattery, bandsPropertiesQuality,
                            bandsPropertiesActivationState, bandsPropertiesConnectionState, bandsPropertiesHandedness
                        )
                    )
                }
            }
        }
    }

    /**
     * This method loads and displays all recent values of the current band properties.
     */
    fun showCurrentSensors() {
        // Rebuilds the list from scratch, so rows for bands no longer known to the engine are
        // dropped. If engine.bands is null the list stays empty.
        super.clear()
        engine.bands?.forEach {
            val bandsPropertiesBattery = engine.getBattery(it)
            val bandsPropertiesQuality = engine.getStreamQuality(it)
            val bandsPropertiesActivationState = engine.getActivationState(it)
            val bandsPropertiesConnectionState = engine.getConnectionState(it)
            val bandsPropertiesHandedness = engine.getHandedness(it)
            // super.add is used because this class's add always throws.
            super.add(BandProperties(it, bandsPropertiesBattery, bandsPropertiesQuality, bandsPropertiesActivationState,
                bandsPropertiesConnectionState, bandsPropertiesHandedness))
        }
    }

    /**
     * Linear search by address; returns the first match or null when the band is not listed.
     */
    private fun getItemForBand(band: String) : BandProperties? {
        for (i in 0 until count){
            val item = getItem(i)
            if (item?.address == band) {
                return item
            }
        }
        return null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup) : View{
        val holder: ViewHolder
        val convertView: View = if (convertView == null) {
            val inflator = LayoutInflater.from(context)
            // Inflated without a parent; the holder is stored in the tag so recycled views skip
            // the findViewById lookups.
            inflator.inflate(itemLayout, null).also {
                holder = ViewHolder(it)
                it.tag = holder
            }
        } else {
            holder = convertView.tag as ViewHolder
            convertView
        }

        // The position always comes from this adapter's own item range, so the item is never
        // expected to be null.
        val item = getItem(position)!!
        val activationStateText = context.getString(when (item.activationState) {
            ActivationState.ACTIVE -> { R.string.activation_state_active }
            ActivationState.INACTIVE -> { R.string.activation_state_inactive }
        })
        val connectionState = context.getString(when (item.connectionState) {
            ConnectionState.CONNECTED -> { R.string.connection_state_connected }
            ConnectionState.DISCONNECTED -> { R.string.connection_state_disconnected }
            ConnectionState.CONNECTING -> { R.string.connection_state_connecting }
            ConnectionState.DISCONNECTING -> { R.string.connection_state_disconnecting }
            ConnectionState.RECONNECTING -> { R.string.connection_state_reconnecting }
        })

        val batteryLevel = item.battery
        // Rounds the percentage up to tenths, e.g. 0 gives 0, 1 gives 1, 91 gives 10.
        val batteryLevelTenths = (batteryLevel + 9) / 10

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // A band without a stored name falls back to its address, which selects the first branch
        // below.
        val name = prefs.getString("Galvodor_name_" + item.address, item.address)!!
        when (name) {
            item.address -> {
                holder.address.text = item.address
            }
            else -> {
                // Shows the stored name with the first five characters of the address; the address
                // must have at least five characters or subSequence throws.
                holder.address.text = name + " (" + item.address.subSequence(0, 5) + ")"
            }
        }

        holder.activationState.text = activationStateText
        holder.battery.text = context.getString(R.string.kgc_band_info_dialog_message_short, batteryLevel, batteryLevelTenths)

        holder.disconnectButton.setOnClickListener {
            engine.disconnect(item.address)
        }

        // The flag and the cleared listeners stop the programmatic check below from calling
        // engine.setHandedness with the value just read from the item; a recycled view would
        // otherwise still carry the listener bound to a previous item.
        holder.handednessGroupListenerDisabled = true
        holder.handednessGroup.clearOnButtonCheckedListeners()
        holder.handednessGroup.clearChecked()
        // Any handedness other than LEFT_HANDED is shown as right-handed.
        holder.handednessGroup.check(if(item.handedness == Handedness.LEFT_HANDED) R.id.left_hand_switch_list else R.id.right_hand_switch_list)
        holder.handednessGroupListenerDisabled = false
        // Fires only for the newly checked button (isChecked), so unchecking the other button in
        // the group sends nothing to the engine.
        holder.handednessGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if(!holder.handednessGroupListenerDisabled && isChecked) {
                engine.setHandedness(item.address, if(checkedId == R.id.left_hand_switch_list) Handedness.LEFT_HANDED else Handedness.RIGHT_HANDED)
            }
        }

        // Quality is expected in [0, 100]; dividing by 20 gives five buckets, e.g. 45 / 20 = 2
        // shows two bars. Exactly 100 gives 5 and shares the full icon with 80..99. Values below
        // -39 or above 119 match no branch and leave the image from the recycled view.
        when (item.streamQuality / 20) {
            -1, 0 -> holder.streamQuality.setImageResource(R.drawable.ic_signal_wifi_0_bar_black_24dp)
            1 -> holder.streamQuality.setImageResource(R.drawable.ic_signal_wifi_1_bar_black_24dp)
            2 -> holder.streamQuality.setImageResource(R.drawable.ic_signal_wifi_2_bar_black_24dp)
            3 -> holder.streamQuality.setImageResource(R.drawable.ic_signal_wifi_3_bar_black_24dp)
            4, 5 -> holder.streamQuality.setImageResource(R.drawable.ic_signal_wifi_4_bar_black_24dp)
        }

        // Visuals
        if(item.connectionState == ConnectionState.CONNECTED) {
            holder.activationState.text = activationStateText
            holder.battery.text = context.getString(R.string.kgc_band_info_dialog_message_short, batteryLevel, batteryLevelTenths)
            if (item.activationState == ActivationState.ACTIVE) {
                holder.sensorIcon.setImageResource(R.drawable.ic_meta_battery)
                // Assumes ic_meta_battery is a level list; the battery percentage is used directly
                // as its level.
                val levelDrawable = holder.sensorIcon.drawable as LevelListDrawable
                levelDrawable.setLevel(batteryLevel)
                DrawableCompat.setTint(
                    DrawableCompat.wrap(holder.sensorIcon.drawable),
                    Color.BLACK
                )
            }
            else {
                holder.sensorIcon.setImageResource(R.drawable.ic_meta_info_locked)
                DrawableCompat.setTint(
                    DrawableCompat.wrap(holder.sensorIcon.drawable),
                    Color.BLACK
                )
            }
        } else {
            holder.activationState.text = connectionState
            holder.battery.text = ""
            holder.sensorIcon.setImageResource(R.drawable.ic_meta_info_more)
            DrawableCompat.setTint(
                DrawableCompat.wrap(holder.sensorIcon.drawable),
                Color.BLACK
            )
        }

        return convertView
    }

    class ViewHolder(view: View){
        var sensorIcon = view.findViewById(R.id.icon) as ImageView
        var address = view.findViewById(R.id.sensor_address) as TextView
        var activationState = view.findViewById(R.id.sensor_activation_state) as TextView
        var battery = view.findViewById(R.id.sensor_battey) as TextView
        var streamQuality = view.findViewById(R.id.sensor_stream_quality_image) as ImageView
        val disconnectButton = view.findViewById(R.id.button_disconnect) as Button
        val handednessGroup = view.findViewById(R.id.handed_button_group_list) as MaterialButtonToggleGroup
        var handednessGroupListenerDisabled = false
    }
}
