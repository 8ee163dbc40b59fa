/*
 * A base fragment that fetches the engine from the application each time it resumes. It also
 * defines the tag strings used when showing the band dialogs.
 */
package de.galvodor.gesture.common.fragments

import androidx.fragment.app.Fragment
import de.galvodor.gesture.Engine
import de.galvodor.gesture.common.EngineProvider

/**
 * Base class for fragments using an engine object.
 * Acquires engine instance on appearance.
 */
open class EngineFragment : Fragment() {

    /**
     * This stays null until the first onResume, so subclasses use it through null-safe calls.
     */
    protected var engine: Engine? = null

    companion object {
        const val TAG_BAND_INFO = "de.galvodor.gesture.common.fragments.BandInfoDialogFragment"
        const val TAG_BAND_CONNECTING = "de.galvodor.gesture.common.fragments.ConnectingDialogFragment"
        const val TAG_BAND_CONNECT_LIST = "de.galvodor.gesture.common.fragments.ConnectListDialogFragment"
        const val TAG_BAND_CONNECT_CHOOSE = "de.galvodor.gesture.common.fragments.ConnectChooseDialogFragment"
        const val TAG_BAND_CONNECT_NEAREST = "de.galvodor.gesture.common.fragments.ConnectNearestDialogFragment"
    }

    override fun onResume() {
        super.onResume()

        // The cast fails unless the application implements EngineProvider.
        engine = (activity?.application as EngineProvider).engine
    }
}
