/*
 * Builds an alert asking how to connect a band: the positive button opens the nearest-band dialog
 * and the negative one opens the band list. When the application implements EngineProvider and
 * remembers a last connected band, a neutral button also connects to that band directly and then
 * opens the connecting dialog.
 */
package de.galvodor.gesture.common.fragments

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import de.galvodor.gesture.common.EngineProvider
import de.galvodor.gesture.common.R

open class ConnectChooseDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity as FragmentActivity)
            .setTitle(R.string.kgc_connect_choose_dialog_title)
            .setMessage(R.string.kgc_connect_choose_dialog_message)
            .setPositiveButton(R.string.kgc_connect_choose_dialog_nearest) { _, _ ->
                ConnectNearestDialogFragment().showNow(
                    activity!!.supportFragmentManager,
                    ConnectNearestDialogFragment::class.java.name
                )
            }
            .setNegativeButton(R.string.kgc_connect_choose_dialog_list) { _, _ ->
                ConnectListDialogFragment().showNow(
                    activity!!.supportFragmentManager,
                    ConnectListDialogFragment::class.java.name
                )
            }

        // Null when the application is not an EngineProvider or no band is remembered. In that
        // case the neutral button is left out and the dialog keeps two buttons.
        val lastBand = (activity?.application as? EngineProvider)?.lastConnectedBand

        when {
            // lastBand is captured when the dialog is built, so a tap connects to that band even
            // if the remembered band changes later.
            lastBand != null -> builder.setNeutralButton(R.string.kgc_connect_choose_dialog_last) { _, _ ->
                (activity?.application as? EngineProvider)?.engine?.connect(lastBand)
                ConnectingDialogFragment().showNow(
                    activity!!.supportFragmentManager,
                    ConnectingDialogFragment::class.java.name
                )
            }
        }

        return builder.create()
    }
}
