/*
 * Shows one artist's songs, filtered from the library's whole song list. The `artist_name`
 * argument both titles the page and selects the songs. Each emission of the reader's song flow is
 * filtered to that artist and submitted to the adapter, whose song menu has no remove entry.
 */
package uk.quaritec.accord.ui.fragments.browse

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import uk.quaritec.accord.Accord
import uk.quaritec.accord.ui.adapters.browse.SongAdapter
import uk.quaritec.accord.preview.R
import uk.quaritec.cupertino.widget.navigation.SwitcherPostponeFragment

/** An artist of the library (`artist_name`) and its songs, named as the artists page groups them. */
class ArtistDetailFragment : SwitcherPostponeFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        // A missing argument gives an empty name, which no song can match, because the filter
        // never produces an empty artist.
        val name = requireArguments().getString("artist_name").orEmpty()
        val view = inflateListPage(inflater, container, name)
        val list = view.findViewById<RecyclerView>(R.id.list)
        val adapter = SongAdapter(this, list)
        adapter.onMenuClick = { anchor, song -> showSongMenu(anchor, song, null) }
        list.adapter = adapter
        viewLifecycleOwner.lifecycleScope.launch {
            (requireActivity().application as Accord).reader.songListFlow.collect { songs ->
                adapter.submitSongs(songs.filter {
                    // A null or blank artist counts as "(Unknown Artist)"; any other is trimmed
                    // and compared exactly, so " Foo " matches a page named "Foo" but "foo" does
                    // not.
                    it.mediaMetadata.artist?.toString()?.trim().orEmpty().ifEmpty { "(Unknown Artist)" } == name
                })
            }
        }
        return view
    }
}
