/*
 * Lists every song of the library. Each emission of the reader's song flow is collected while the
 * view exists and replaces the adapter's list.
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
import uk.quaritec.accord.ui.adapters.browse.SongAdapter
import uk.quaritec.cupertino.widget.navigation.SwitcherPostponeFragment

/** The library's songs; a tap plays them all from the tapped one. */
class SongFragment : SwitcherPostponeFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflateListPage(inflater, container, getString(R.string.section_songs))
        val list = view.findViewById<RecyclerView>(R.id.list)
        val adapter = SongAdapter(this, list)
        // Passing null leaves the remove-from-playlist entry out of the menu.
        adapter.onMenuClick = { anchor, song -> showSongMenu(anchor, song, null) }
        list.adapter = adapter
        // Tied to the view lifecycle scope, so collecting stops when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            (requireActivity().application as Accord).reader.songListFlow.collect { adapter.submitSongs(it) }
        }
        return view
    }
}
