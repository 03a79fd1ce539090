/*
 * Shows every album of the library as a list page. The reader's album flow is collected while the
 * view exists. Each emission is mapped to adapter album items (title, album artist, id, cover) and
 * replaces what the song adapter showed before.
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
import uk.quaritec.accord.ui.adapters.browse.AlbumAdapter.AlbumListItem.Album
import uk.quaritec.accord.ui.adapters.browse.SongAdapter
import uk.quaritec.cupertino.widget.navigation.SwitcherPostponeFragment

/** The library's albums. */
class AlbumsFragment : SwitcherPostponeFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflateListPage(inflater, container, getString(R.string.section_albums))
        val list = view.findViewById<RecyclerView>(R.id.list)
        val adapter = SongAdapter(this, list)
        list.adapter = adapter
        // Launched in the view lifecycle scope, so collecting stops when the view is destroyed and
        // starts again with the next view.
        viewLifecycleOwner.lifecycleScope.launch {
            (requireActivity().application as Accord).reader.albumListFlow.collect { albums ->
                adapter.submitAlbums(albums.map { Album(it.title, it.albumArtist, it.id, it.cover) })
            }
        }
        return view
    }
}
