/*
 * Turns search callbacks into a list of found bands. It keeps one row per address and updates that
 * row's signal strength in place when the same address is reported again.
 */
package de.galvodor.gesture.common

import android.content.Context
import android.widget.ArrayAdapter
import de.galvodor.gesture.SearchCallback
import de.galvodor.gesture.SearchResult

/**
 * Lists the bands a search finds, one row per address with its latest signal strength.
 */
class SearchResultAdapter(context: Context) :
    ArrayAdapter<SearchResultAdapter.MutableSearchResult>(context, android.R.layout.simple_list_item_1), SearchCallback {

    class MutableSearchResult(val address: String, var rssi: Short) {
        override fun toString() = "$address  ($rssi dBm)"
    }

    override fun onBandFound(result: SearchResult) {
        // A linear search over the rows. A repeated address changes only its rssi and refreshes
        // the list, so rows keep the order in which they were first found.
        for (i in 0 until count) {
            val item = getItem(i)!!
            if (item.address == result.macaddress) {
                item.rssi = result.rssi
                notifyDataSetChanged()
                return
            }
        }
        add(MutableSearchResult(result.macaddress, result.rssi))
    }

    override fun onSearchStarted() {
    }

    override fun onSearchStopped() {
    }
}
