/*
 * Lists the library's artists in the search adapter. observeArtistSongs fills the adapter and runs
 * in the view lifecycle scope, so it stops with the view. A tap hands the tapped item to a search
 * item click listener built for this adapter.
 */
package uk.quaritec.accord.ui.fragments.browse

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.adapters.LibrarySearchAdapter
import uk.quaritec.accord.ui.adapters.browse.observeArtistSongs
import uk.quaritec.accord.ui.fragments.SearchItemClickListener
import uk.quaritec.cupertino.widget.navigation.SwitcherPostponeFragment

/** The library's artists, grouped from its songs. */
class ArtistsFragment : SwitcherPostponeFragment() {

    /**
     * Assigned in onCreateView before any tap can happen; the click lambda reads it only when it
     * fires.
     */
    lateinit var adapter: LibrarySearchAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflateListPage(inflater, container, getString(R.string.section_artists))
        val list = view.findViewById<RecyclerView>(R.id.list)
        adapter = LibrarySearchAdapter(list, this) { SearchItemClickListener(9, adapter, it).onClick(null) }
        list.adapter = adapter
        viewLifecycleOwner.lifecycleScope.launch { observeArtistSongs(adapter) }
        return view
    }
}
