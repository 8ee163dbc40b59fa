/*
 * Shows an information dialog for the bands connected to the engine that the application exposes
 * through EngineProvider. onCreateDialog builds either a single-band dialog or a list dialog
 * backed by BandPropertiesAdapter. The listeners registered in onResume and removed in onPause
 * send engine events to the adapter when it exists, or otherwise to the views inside the
 * single-band dialog, so a null bandPropertiesAdapter marks single-band mode. A band can be
 * renamed through showNameDialog: its buttons write new_name, and the dismiss handler stores that
 * name in the default SharedPreferences under "Galvodor_name_" plus the band id.
 */
package de.galvodor.gesture.common.fragments

import android.app.Dialog
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

import com.google.android.material.button.MaterialButtonToggleGroup

import de.galvodor.gesture.ActivationState
import de.galvodor.gesture.ConnectionReason
import de.galvodor.gesture.ConnectionState
import de.galvodor.gesture.Engine
import de.galvodor.gesture.Handedness
import de.galvodor.gesture.common.BandPropertiesAdapter
import de.galvodor.gesture.common.EngineProvider
import de.galvodor.gesture.common.R
import de.galvodor.gesture.multi.OnActivationStateChangeListener
import de.galvodor.gesture.multi.OnBatteryChangeListener
import de.galvodor.gesture.multi.OnConnectionStateChangeListener
import de.galvodor.gesture.multi.OnHandednessChangeListener
import de.galvodor.gesture.multi.OnStreamQualityChangeListener

/**
 * Shows a dialog containing information about the connected sensor.
 */
class BandInfoDialogFragment : DialogFragment() {
    /**
     * Fetched from the application in onCreateDialog when still null and again on every onResume;
     * the single-band and list builders dereference it with !!.
     */
    var engine: Engine? = null
    /**
     * Set only by makeBandListDialog and cleared in onCreateDialog before the mode is chosen; each
     * listener checks it first to decide between adapter rows and dialog views.
     */
    private var bandPropertiesAdapter: BandPropertiesAdapter? = null
    /**
     * Holds the result of the name dialog: its OK button sets the typed text and its Cancel button
     * sets "", which the dismiss handler in makeSingleBandDialog reads as "leave the name
     * unchanged".
     */
    var new_name = ""

    override fun onResume() {
        super.onResume()

        // The application is cast to EngineProvider, so the host application must implement it.
        engine = (activity?.application as EngineProvider).engine
        engine?.registerOnActivationStateChangeListener(activationStateChangeListener)
        engine?.registerOnStreamQualityChangeListener(streamQualityChangeListener)
        engine?.registerOnHandednessChangeListener(handednessChangeListener)
        engine?.registerOnBatteryChangeListener(batteryChangeListener)
        engine?.registerOnConnectionStateChangeListener(connectionStateChangeListener)

        // Refreshes the list rows after resuming, because events sent while paused were not
        // delivered to the adapter.
        bandPropertiesAdapter?.showCurrentSensors()
    }

    /**
     * Removes the same listener instances registered in onResume; they are properties, so their
     * identity stays the same across both calls.
     */
    override fun onPause() {
        engine?.unregisterOnActivationStateChangeListener(activationStateChangeListener)
        engine?.unregisterOnStreamQualityChangeListener(streamQualityChangeListener)
        engine?.unregisterOnBatteryChangeListener(batteryChangeListener)
        engine?.unregisterOnConnectionStateChangeListener(connectionStateChangeListener)
        engine?.unregisterOnHandednessChangeListener(handednessChangeListener)
        super.onPause()
    }

    /**
     * Builds the dialog for one band; its positive button disconnects that band, and its neutral
     * button opens the connect chooser only when the engine reports multi-band mode.
     */
    private fun makeSingleBandDialog(band: String): Dialog {
        val bat = this.engine!!.getBattery(band)
        // Rounds the battery percentage up to tenths: 41 gives 50/10 = 5, 40 gives 49/10 = 4, 0
        // gives 0 and 100 gives 10.
        val bat_0_to_10 = (bat+9)/10
        // Inflated without a parent because the AlertDialog takes it as the custom title view.
        val titleLayout = LayoutInflater.from(context).inflate(R.layout.kgc_single_band_title, null, false)
        val builder = AlertDialog.Builder(this.activity as FragmentActivity).setCancelable(true)
                .setNegativeButton(R.string.kgc_band_info_dialog_negative, null)
                .setCustomTitle(titleLayout)
                .setView(R.layout.kgc_sensor_info_dialog)
                .setMessage(getString(R.string.kgc_band_info_dialog_message, bat, bat_0_to_10))
                .setPositiveButton(R.string.kgc_band_info_dialog_positive) { _, _ ->
                    engine?.disconnect(band)
                }
        // A null engine yields null rather than false, so no Add Band button is added in that
        // case.
        if (this.engine?.isSingleBandMode() == false) {
            builder.setNeutralButton("Add Band") { _, _ ->
                val connectChoose = ConnectChooseDialogFragment()
                connectChoose.showNow(activity!!.supportFragmentManager, "de.galvodor.gesture.common.fragments.ConnectChooseDialogFragment")
            }
        }
        val alertDialog = builder.create()
        // The dialog's content views exist only once it is shown, so the current activation,
        // stream quality and handedness are pushed through the listeners here; with the adapter
        // null they write into these views.
        alertDialog.setOnShowListener {
            activationStateChangeListener.onActivationStateChanged(band, engine!!.getActivationState(band))
            streamQualityChangeListener.onStreamQualityChanged(band, engine!!.getStreamQuality(band))
            handednessChangeListener.onHandednessChanged(band, engine!!.getHandedness(band))
            val nameText = titleLayout.findViewById<TextView>(R.id.title_text)
            val settings = PreferenceManager.getDefaultSharedPreferences(context)
            // Falls back to the band id when no name is stored, so name == band means "no custom
            // name".
            val name = settings.getString("Galvodor_name_" + band, band)!!
            if (name != band) {
                // The title shows the custom name together with the first five characters of the
                // band id.
                nameText.text = getString(R.string.kgc_band_info_dialog_title_name, name, band.subSequence(0,5))
            } else {
                nameText.text = getString(R.string.kgc_band_info_dialog_title_mac, band)
            }
            val edit_button = titleLayout.findViewById<ImageButton>(R.id.edit_button)
            edit_button?.let { button ->
                button.setOnClickListener {
                    // The dismiss handler below runs after either OK or Cancel, because both close
                    // the name dialog.
                    val nameEdit = showNameDialog(name, band)
                    nameEdit.setOnDismissListener {
                        if (new_name != ""){
                            val editor = settings.edit()
                            // Entering the band id itself deletes the stored name, and the title
                            // goes back to the id-only format.
                            if (new_name != band) {
                                editor.putString("Galvodor_name_" + band, new_name);
                                nameText.text = getString(R.string.kgc_band_info_dialog_title_name, new_name, band.subSequence(0,5))
                            } else {
                                editor.remove("Galvodor_name_" + band);
                                nameText.text = getString(R.string.kgc_band_info_dialog_title_mac, band)
                            }
                            // apply writes the change to disk asynchronously; the in-memory
                            // preferences are updated at once.
                            editor.apply()
                        }
                    }
                    nameEdit.show()
                }
            }
        }
        return alertDialog
    }

    /**
     * Shows the band's handedness in the toggle group and then forwards user selections to the
     * engine.
     */
    private fun updateHandedness(band: String, handedness: Handedness) {
        val handButton = dialog?.findViewById<MaterialButtonToggleGroup>(R.id.handed_button_group)
        // Earlier listeners are removed and the checked button is set before the listener is
        // attached, so showing the current state does not call engine.setHandedness back.
        handButton?.clearOnButtonCheckedListeners()
        // Single selection ensures that checking one hand unchecks the other, so only one
        // handedness is checked at a time.
        handButton?.isSingleSelection = true
        handButton?.clearChecked()
        handButton?.check(if (handedness == Handedness.LEFT_HANDED) R.id.left_hand_switch else R.id.right_hand_switch)
        handButton?.addOnButtonCheckedListener { _, buttonId, isChecked ->
            if (isChecked) {
                // Any checked button other than the left one counts as right-handed.
                val isRightHanded = (buttonId!=R.id.left_hand_switch)
                engine?.setHandedness(band, if (isRightHanded) Handedness.RIGHT_HANDED else Handedness.LEFT_HANDED)
                Log.d("BID", "Set Handedness: ${if (isRightHanded) "right" else "left"}")
            }
        }
    }

    /**
     * In single-band mode, picks a signal icon by twenties using integer division that truncates
     * toward zero: 0–19 and -1 to -19 give 0 bars, 20–39 give 1, 80–119 give 4, and -20 to -39
     * give 0 bars through the -1 case. Values outside these ranges leave the icon unchanged.
     */
    val streamQualityChangeListener = object: OnStreamQualityChangeListener {
        override fun onStreamQualityChanged(band: String, quality: Int) {
            bandPropertiesAdapter?.let { adapter ->
                adapter.notifyStreamQualityChanged(band,quality)
            } ?: run {
                val streamQualityView = dialog?.findViewById<ImageView>(R.id.stream_quality_img)
                when(quality / 20) {
                    -1, 0 -> streamQualityView?.setImageResource(R.drawable.ic_signal_wifi_0_bar_black_24dp)
                    1 -> streamQualityView?.setImageResource(R.drawable.ic_signal_wifi_1_bar_black_24dp)
                    2 -> streamQualityView?.setImageResource(R.drawable.ic_signal_wifi_2_bar_black_24dp)
                    3 -> streamQualityView?.setImageResource(R.drawable.ic_signal_wifi_3_bar_black_24dp)
                    4, 5 -> streamQualityView?.setImageResource(R.drawable.ic_signal_wifi_4_bar_black_24dp)
                }

                // Any negative quality is shown as unavailable instead of as a number.
                if (quality > -1) {
                    val streamQualityTextView = dialog?.findViewById<TextView>(R.id.stream_quality_text)
                    streamQualityTextView?.text = getString(R.string.stream_quality_label, quality)
                } else {
                    val streamQualityTextView = dialog?.findViewById<TextView>(R.id.stream_quality_text)
                    streamQualityTextView?.text = getString(R.string.stream_quality_unavailable)
                }
            }
        }
    }

    /**
     * In single-band mode, INACTIVE shows the animated locked image with the inactive message,
     * ACTIVE shows battery and handedness, and other states change nothing.
     */
    val activationStateChangeListener = object: OnActivationStateChangeListener {
        override fun onActivationStateChanged(band: String, activationState: ActivationState) {
            bandPropertiesAdapter?.let { adapter ->
                adapter.notifyActivationStateChanged(band, activationState)
            } ?: run {
                val sensorImage = dialog?.findViewById<ImageView>(R.id.sensor_img)

                when (activationState) {
                    ActivationState.INACTIVE -> {
                        // setImageResource replaces the drawable, so the animation below applies
                        // to the newly set locked image.
                        sensorImage?.setImageResource(R.drawable.avd_meta_band2_locked)

                        val drawable = sensorImage?.drawable
                        if (drawable is Animatable) {
                            drawable.start()
                        }

                        (dialog as AlertDialog).setMessage(getString(R.string.kgc_band_info_dialog_message_inactive))
                    }
                    ActivationState.ACTIVE -> {
                        // Sets the battery image, which the start call below then animates.
                        displayBatteryInformation(band)
                        engine?.let { updateHandedness(band, it.getHandedness(band)) }

                        val drawable = sensorImage?.drawable
                        if (drawable is Animatable) {
                            drawable.start()
                        }
                    }
                    else -> { }
                }
            }
        }

    }

    /**
     * Battery updates reach the single-band view only while the band is ACTIVE, so the locked
     * image and inactive message are not overwritten.
     */
    private val batteryChangeListener = OnBatteryChangeListener { band, level, charging, powered ->
        bandPropertiesAdapter?.let { adapter ->
            adapter.notifyBatteryChanged(band, level, charging, powered)
        } ?: run {
            when (engine?.getActivationState(band)) {
                ActivationState.ACTIVE -> displayBatteryInformation(band)
            }
        }
    }

    /**
     * Like battery updates, handedness changes are shown in the single-band view only while the
     * band is ACTIVE.
     */
    val handednessChangeListener = OnHandednessChangeListener { band, handedness ->
        bandPropertiesAdapter?.let { adapter ->
            adapter.notifyHandednessChanged(band, handedness)
        } ?: run {
            when (engine?.getActivationState(band)) {
                ActivationState.ACTIVE -> updateHandedness(band, handedness)
            }
        }
    }

    /**
     * In single-band mode, a DISCONNECTED band closes the dialog; states other than DISCONNECTED,
     * DISCONNECTING and CONNECTED close it and open the connecting dialog instead.
     */
    private val connectionStateChangeListener = OnConnectionStateChangeListener { band, connectionState, connectionReason ->
        bandPropertiesAdapter?.let { adapter ->
            adapter.notifyConnectionStateChanged(band, connectionState, connectionReason)
        } ?: run {
            when (connectionState) {
                ConnectionState.DISCONNECTED -> {
                    dismiss()
                }
                ConnectionState.DISCONNECTING -> { }
                ConnectionState.CONNECTED -> { }
                else -> {
                    dismiss()
                    val connectingDialogFragment = ConnectingDialogFragment()
                    connectingDialogFragment.showNow(activity!!.supportFragmentManager, "de.galvodor.gesture.common.fragments.ConnectingDialogFragment")
                }
            }
        }
        // This check runs in both modes: a disconnect caused by an incompatible device also opens
        // a non-cancelable alert naming the band.
        when (connectionState) {
            ConnectionState.DISCONNECTED -> {
                when(connectionReason) {
                    ConnectionReason.INCOMPATIBLE_DEVICE -> {
                        context?.let {
                            AlertDialog.Builder(it)
                                .setTitle(getString(R.string.kgc_disconnected_incompatible_device_dialog_title, band))
                                .setMessage(getString(R.string.kgc_disconnected_incompatible_device_dialog))
                                    .setCancelable(false)
                                    .setNegativeButton("OK"
                ) { dialog, _ -> dialog.dismiss() }
                                .create().show()
                        }
                        return@OnConnectionStateChangeListener
                    }
                }
            }
        }
    }

    /**
     * Returns the dialog without showing it, so callers can attach a dismiss listener first. The
     * result reaches the caller only through new_name.
     */
    fun showNameDialog(currentName: String, band: String): Dialog {
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle("New Band Name:")
        val input = EditText(context)
        input.setText(currentName)
        input.inputType = InputType.TYPE_CLASS_TEXT
        builder.setView(input)

        // dismiss triggers the caller's dismiss handler, which saves new_name.
        builder.setPositiveButton("OK") { dialog, _ ->
            new_name = input.text.toString()
            dialog.dismiss()
        }
        builder.setNegativeButton("Cancel") { dialog, _ ->
            new_name = ""
            // cancel also ends in dismiss, so the handler runs with new_name "" and keeps the
            // stored name.
            dialog.cancel()
        }
        builder.setNeutralButton("Reset") { _, _ ->
            input.setText(band)
        }
        val inputDialog = builder.create()
        // keep the dialog open when the reset button is pressed
        inputDialog.setOnShowListener {
            // Replacing the button's click listener after show means the builder's neutral handler
            // is never called and the dialog stays open; the field is reset to the band id so the
            // user can confirm that and clear the custom name.
            inputDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                input.setText(band)
            }
        }
        return inputDialog
    }

    /**
     * Creating the adapter here switches every listener to forwarding events to list rows.
     */
    private fun makeBandListDialog(): Dialog {
        this.bandPropertiesAdapter = BandPropertiesAdapter(this.engine!!, this.activity!!)
        val builder = AlertDialog.Builder(this.activity as FragmentActivity)
                  .setTitle(R.string.kgc_band_info_dialog_title)
                  .setCancelable(true)
                  .setNegativeButton(R.string.kgc_band_info_dialog_negative, null)
                  .setAdapter(this.bandPropertiesAdapter) { _, _ -> }
        if (this.engine?.isSingleBandMode() == false) {
            builder.setNeutralButton("Add Band") { _, _ ->
                val connectChoose = ConnectChooseDialogFragment()
                connectChoose.showNow(activity!!.supportFragmentManager, "de.galvodor.gesture.common.fragments.ConnectChooseDialogFragment")
            }
        }
        val dialog = builder.create()
        // Replaces the resource title with a fixed text once the dialog is shown.
        dialog.setOnShowListener {
            dialog.setTitle("Connected bands:")
        }
        return dialog
    }

    /**
     * Chooses the dialog by band count: no bands or one band gives the single-band dialog, more
     * than one gives the list.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (this.engine == null) {
            this.engine = (activity?.application as EngineProvider).engine
            if (this.engine == null) {
                // Fallback when the provider has no engine; none of the listeners have an engine
                // to register with in this case.
                return AlertDialog.Builder(activity as FragmentActivity)
                        .setView(R.layout.kgc_sensor_info_dialog)
                        .setTitle("Can't establish connection to Engine!")
                        .setCancelable(true)
                        .create()
            }
        }
        val bands = this.engine!!.getBands()
        val device_count = bands!!.size
        // With no bands the single-band dialog is built for the id "".
        val band = if(device_count>0) bands[0] else ""
        // Cleared before the mode is chosen, so a single-band dialog created after a list dialog
        // does not route events to an old adapter.
        bandPropertiesAdapter = null
        val multi = device_count>1
        return when(multi) {
            true -> makeBandListDialog()
            false -> makeSingleBandDialog(band)
        }
    }

    /**
     * Shows battery for one band as one of eleven images and the message; a missing engine counts
     * as 0%.
     */
    private fun displayBatteryInformation(bandName: String) {
        val sensorImage = this.dialog?.findViewById<ImageView>(R.id.sensor_img)
        // The same rounding as in makeSingleBandDialog: 95 gives 104/10 = 10, the 100% image.
        // Levels above 100 give 11 or more, which no case matches, so the image stays the same.
        val bat = this.engine?.getBattery(bandName) ?: 0
        val bat_0_to_10 = (bat+9)/10
        when (bat_0_to_10) {
            0 -> sensorImage?.setImageResource(R.drawable.avd_meta_band2_battery_0)
            1 -> sensorImage?.setImageResource(R.drawable.avd_meta_band2_battery_10)
            2 -> sensorImage?.setImageResource(R.drawable.avd_meta_band2_battery_20)
            3 -> sensorImage?.setImageResource(R.drawable.avd_meta_band2_battery_30)
            4 -> sensorImage?.setImageResource(R.drawable.avd_meta_band2_battery_40)
            5 -> sensorImage?.setImageResource(R.drawable.avd_meta_band2_battery_50)
            6 -> sensorImage?.setImageResource(R.drawable.avd_meta_band2_battery_60)
            7 -> sensorImage?.setImageResource(R.drawable.avd_meta_band2_battery_70)
            8 -> sensorImage?.setImageResource(R.drawable.avd_meta_band2_battery_80)
            9 -> sensorImage?.setImageResource(R.drawable.avd_meta_band2_battery_90)
            10 -> sensorImage?.setImageResource(R.drawable.avd_meta_band2_battery_100)
        }

        (this.dialog as AlertDialog).setMessage(getString(R.string.kgc_band_info_dialog_message, bat, bat_0_to_10))
    }

    companion object {

        private const val ARGUMENT_ENABLE_MULTIBAND = "ARGUMENT_ENABLE_MULTIBAND"

        /**
         * The flag is ignored and the call gives the same fragment as the no-argument factory.
         */
        @Deprecated(message = "Multiband support is not automatically handled by the engine.", replaceWith = ReplaceWith(expression = "BandInfoDialogFragment()", imports = ["de.galvodor.gesture.common.fragments.BandInfoDialogFragment"]))
        @JvmStatic
        fun newInstance(enableMultiband: Boolean): BandInfoDialogFragment {
            return newInstance()
        }

        /**
         * Takes no arguments; the dialog chooses its layout from the engine's band count when
         * created.
         */
        @JvmStatic
        fun newInstance(): BandInfoDialogFragment {
            return BandInfoDialogFragment()
        }
    }
}
