/*
 * Lists the library's playlists. The reader's playlist flow is collected in the view lifecycle
 * scope, and every emission is handed to the search adapter. A tap goes through a search item
 * click listener built for this adapter and the tapped item.
 */
package uk.quaritec.accord.ui.fragments.browse

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import uk.quaritec.accord.Accord
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.adapters.LibrarySearchAdapter
import uk.quaritec.accord.ui.fragments.SearchItemClickListener
import uk.quaritec.cupertino.widget.navigation.SwitcherPostponeFragment

/** The library's playlists. */
class PlaylistsFragment : SwitcherPostponeFragment() {

    /**
     * Assigned in onCreateView before any tap; the click lambda reads it only when it fires.
     */
    lateinit var adapter: LibrarySearchAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflateListPage(inflater, container, getString(R.string.section_playlists))
        val list = view.findViewById<RecyclerView>(R.id.list)
        adapter = LibrarySearchAdapter(list, this) { SearchItemClickListener(10, adapter, it).onClick(null) }
        list.adapter = adapter
        viewLifecycleOwner.lifecycleScope.launch {
            (requireActivity().application as Accord).reader.playlistListFlow.collect {
                // Each emission replaces the playlists shown; the first list passed is always
                // empty.
                adapter.submitPlaylists(emptyList(), it)
            }
        }
        return view
    }
}
