/*
 * Shows a non-cancelable progress dialog for the first band's connection and updates its message,
 * animated image and buttons from connection-state callbacks. onCreateDialog builds the dialog
 * from the engine's current state, and onResume and onPause attach and detach the state listener,
 * so updates arrive only while the fragment is resumed. Connected states swap in a battery
 * animation after one second and dismiss after three. Disconnect reasons pick the final message,
 * offer a retry for failed connections and turn the negative button into a plain OK.
 */
package de.galvodor.gesture.common.fragments

import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import de.galvodor.gesture.ConnectionReason
import de.galvodor.gesture.ConnectionState
import de.galvodor.gesture.Engine
import de.galvodor.gesture.common.EngineProvider
import de.galvodor.gesture.common.R
import de.galvodor.gesture.multi.OnConnectionStateChangeListener

open class ConnectingDialogFragment : DialogFragment() {

  /**
   * Taken from the Application, which is cast to EngineProvider, by whichever of onCreateDialog or
   * onResume runs first; it is then kept for the fragment's life.
   */
  private var engine: Engine? = null

  /**
   * Each callback rewrites the one shared dialog in place, so a later state overwrites the
   * message, image and button labels left by an earlier one.
   */
  private val connectionStateChangeListener = object : OnConnectionStateChangeListener {
    override fun onConnectionStateChanged(band: String, state: ConnectionState, reason: ConnectionReason) {

      // Callbacks can arrive before the dialog exists or after it was dismissed; both checks drop
      // them so no view lookup runs on a dead dialog.
      if (dialog == null) {
        return
      }
      if (!(dialog as AlertDialog).isShowing) {
        return
      }

      // May be null if the custom view is not inflated, hence the safe calls on every use below.
      val img = (dialog as AlertDialog).findViewById<ImageView>(R.id.sensor_img)
      when (state) {
        ConnectionState.CONNECTING, ConnectionState.RECONNECTING -> {

          // set message according to the state
          val msg = this@ConnectingDialogFragment.getString(R.string.kgc_connection_dialog_message_1)
          (dialog as AlertDialog).setMessage(msg)
          // set animation
          img?.setImageResource(R.drawable.avd_meta_connecting)
        }
        ConnectionState.CONNECTED -> {
          (dialog as AlertDialog).setMessage(this@ConnectingDialogFragment.getString(R.string.kgc_connecting_dialog_message_2))
          img?.setImageResource(R.drawable.avd_meta_connected)
          // set secondary button as disconnect
          val neg = (dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE)
          // Only the label changes; the click listener set in onCreateDialog still disconnects.
          neg.text = getString(R.string.kgc_connecting_dialog_disconnect)
          // schedule auto dismiss after 3 seconds
          Handler().postDelayed(object : Runnable {
            override fun run() {
              if (dialog != null && (dialog as AlertDialog).isShowing && isResumed) {
                dismiss()
              }
            }
          }, 3000)

          // schedule updating with battery info after one second
          Handler().postDelayed(object : Runnable {
            override fun run() {
              if (dialog == null || !(dialog as AlertDialog).isShowing) {
                return
              }

              // An engine that is null yields 0, which selects the empty-battery drawable.
              val batteryLevel = engine?.getBattery(band) ?: 0
              // Rounds up to whole tenths: 45 gives 54 / 10 = 5 and the 50 percent image, 1 gives
              // 1, 0 gives 0 and 100 gives 10.
              val batteryLevelTenths = (batteryLevel + 9) / 10

              // A value outside 0 to 100 matches no branch and leaves the connected image in
              // place.
              when (batteryLevelTenths) {
                0 -> img?.setImageResource(R.drawable.avd_meta_band2_battery_0)
                1 -> img?.setImageResource(R.drawable.avd_meta_band2_battery_10)
                2 -> img?.setImageResource(R.drawable.avd_meta_band2_battery_20)
                3 -> img?.setImageResource(R.drawable.avd_meta_band2_battery_30)
                4 -> img?.setImageResource(R.drawable.avd_meta_band2_battery_40)
                5 -> img?.setImageResource(R.drawable.avd_meta_band2_battery_50)
                6 -> img?.setImageResource(R.drawable.avd_meta_band2_battery_60)
                7 -> img?.setImageResource(R.drawable.avd_meta_band2_battery_70)
                8 -> img?.setImageResource(R.drawable.avd_meta_band2_battery_80)
                9 -> img?.setImageResource(R.drawable.avd_meta_band2_battery_90)
                10 -> img?.setImageResource(R.drawable.avd_meta_band2_battery_100)
              }
              // Starts the new animation at once, since the final start at the end of the callback
              // ran a second earlier.
              val animatable = img?.drawable as? Animatable
              animatable?.start()

              // The battery image stays up from about one to three seconds, until the
              // earlier-scheduled auto dismiss fires.
              val msg = getString(R.string.kgc_connecting_dialog_message_3, batteryLevel, batteryLevelTenths)
              (dialog as AlertDialog).setMessage(msg)
            }
          }, 1000)
        }
        // DISCONNECTING is treated as final too, so the reason handling below already runs before
        // the disconnect completes.
        ConnectionState.DISCONNECTING, ConnectionState.DISCONNECTED -> {
          // show the disconnected message and hide the image, then refine the message by reason
          (dialog as AlertDialog).setMessage(this@ConnectingDialogFragment.getString(R.string.kgc_connecting_dialog_message_4))
          if (img != null)
            img.visibility = View.GONE

          // Reasons without a branch keep the generic disconnected message set above.
          when (reason) {
            ConnectionReason.SUCCESS -> {
              (dialog as AlertDialog).setMessage(this@ConnectingDialogFragment.getString(R.string.kgc_disconnected_success))
              // schedule auto dismiss after one second
              Handler().postDelayed(object : Runnable {
                override fun run() {
                  if (dialog != null && (dialog as AlertDialog).isShowing && isResumed) {
                    dismiss()
                  }
                }
              }, 1000)
            }

            ConnectionReason.INCOMPATIBLE_DEVICE -> (dialog as AlertDialog).setMessage(getString(R.string.kgc_disconnected_incompatible_device_dialog))


            ConnectionReason.LOW_BATTERY ->
              (dialog as AlertDialog).setMessage(getString(R.string.kgc_disconnected_low_battery))

            // Both failures share the retry flow and differ only in the message resource.
            ConnectionReason.BOARD_SETUP_FAILED, ConnectionReason.CONNECTION_FAILED -> {
              val resId: Int = if (reason == ConnectionReason.BOARD_SETUP_FAILED) {
                R.string.kgc_disconnected_board_setup
              } else {
                R.string.kgc_disconnected_connection_failed
              }

              (dialog as AlertDialog).setMessage(getString(resId))

              val tryBtn = (dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL)
              // The button text is set directly and the listener is then replaced, so a neutral
              // button shown on screen changes its label at once; without "Add Band" it is shown here.
              tryBtn.text = "Retry"
              tryBtn.visibility = View.VISIBLE
              (dialog as AlertDialog).setButton(DialogInterface.BUTTON_NEUTRAL, "Retry", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                  // The new dialog is shown right after connect is requested, so it starts from
                  // whatever state the engine reports at that moment.
                  engine?.connect(band)
                  // with a single band follow the connection again, otherwise show the band overview
                  if ((engine?.bands?.size ?: 0) <= 1) {
                    val connecting = ConnectingDialogFragment()
                    connecting.showNow(
                      activity!!.supportFragmentManager,
                      "de.galvodor.gesture.common.fragments.ConnectingDialogFragment"
                    )
                  } else {
                    val bandInfo = BandInfoDialogFragment.newInstance()
                    bandInfo.showNow(
                      activity!!.supportFragmentManager,
                      "de.galvodor.gesture.common.fragments.BandInfoDialogFragment"
                    )
                  }
                }
              })
            }
          }
          // After any disconnect the Cancel action no longer applies, so the button now only
          // closes the dialog.
          val neg = (dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE)
          neg.text = "OK"
          (dialog as AlertDialog).setButton(DialogInterface.BUTTON_NEGATIVE, "OK", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
              dialog.dismiss()
            }
          })
        }
      }

      // Runs for every state: for disconnects the image is hidden but its last drawable is still
      // started.
      val animatable = img?.drawable as? Animatable
      animatable?.start()
    }
  }

  /**
   * Paired with onPause so the listener is registered only while the fragment is resumed.
   */
  override fun onResume() {
    super.onResume()
    if (engine == null) {
      val app: Application? = activity?.getApplication()
      engine = (app as EngineProvider).engine
    }
    engine?.registerOnConnectionStateChangeListener(connectionStateChangeListener)
  }

  override fun onPause() {
    engine?.unregisterOnConnectionStateChangeListener(connectionStateChangeListener)
    super.onPause()
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

    // onCreateDialog runs before onResume, so the engine is looked up here as well.
    if (engine == null) {
      val app: Application? = activity?.application
      engine =( app as EngineProvider).engine
    }

    // Stays the disconnected text when the engine is null or has no bands, which closes the dialog
    // as soon as it is shown.
    var connectionState = this.getString(R.string.connection_state_disconnected)
    var mac: String? = ""
    // Only the first band in the engine's list is reported and later passed to the Cancel action.
    if (engine?.bands != null && engine?.bands?.size!! > 0) {
      mac = engine?.bands?.get(0)
      val sensorConnectionState = engine?.getConnectionState(mac!!)

      var conState = ""
      if (sensorConnectionState != null) {
        when (sensorConnectionState) {
          ConnectionState.CONNECTED -> conState = this.getString(R.string.connection_state_connected)
          ConnectionState.DISCONNECTED -> conState = this.getString(R.string.connection_state_disconnected)
          ConnectionState.CONNECTING -> conState = this.getString(R.string.connection_state_connecting)
          ConnectionState.DISCONNECTING -> conState = this.getString(R.string.connection_state_disconnecting)
          ConnectionState.RECONNECTING -> conState = this.getString(R.string.connection_state_reconnecting)
        }
      }
      // With bands present but no state returned, the message is left as an empty string.
      connectionState = conState
    }

    // The DialogFragment sets the dialog's cancelable flag from its own.
    isCancelable = false
    val builder = AlertDialog.Builder(this@ConnectingDialogFragment.activity as Context)
      .setView(R.layout.kgc_connect_nearest_dialog)
      .setTitle(R.string.kgc_connecting_dialog_title)
      .setMessage(connectionState)
      .setCancelable(false)
      .setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
          // Captures the same first-band value read above.
          engine?.disconnect(mac!!)
        }
      })

    // A null engine or single-band mode gives no neutral button here; the retry flow sets one
    // later.
    if (engine?.isSingleBandMode == false) {
      builder.setNeutralButton("Add Band", object : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
          val connectChoose = ConnectChooseDialogFragment()
          connectChoose.showNow(
            activity!!.supportFragmentManager,
            "de.galvodor.gesture.common.fragments.ConnectChooseDialogFragment"
          )
        }
      })
    }

    val alertDialog = builder.create()
    // The image and animation are set on show because the custom view's children are not reachable
    // until then.
    alertDialog.setOnShowListener {
      val img = alertDialog.findViewById<ImageView>(R.id.sensor_img)
      img?.setImageResource(R.drawable.avd_meta_connecting)
      val animatable = img?.drawable as? Animatable
      animatable?.start()

      // if disconnected dismiss dialog
      if (connectionState == getString(R.string.connection_state_disconnected)) {
        // Comparing the built message with the disconnected text decides this, so the dialog
        // closes at once when nothing is connected.
        alertDialog.dismiss()
      }
    }
    return alertDialog
  }
}
