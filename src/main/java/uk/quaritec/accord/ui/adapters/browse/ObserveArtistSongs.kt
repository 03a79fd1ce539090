/*
 * Feeds the app's song list into the artist adapter while the fragment's view is at least STARTED.
 * Collection stops when the view stops and restarts on start. collectLatest cancels an unfinished
 * submit when newer songs arrive.
 */
package uk.quaritec.accord.ui.adapters.browse

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.collectLatest
import uk.quaritec.accord.Accord
import uk.quaritec.accord.ui.MainActivity
import uk.quaritec.accord.ui.adapters.LibrarySearchAdapter
import uk.quaritec.accord.ui.fragments.browse.ArtistsFragment

suspend fun observeArtistSongs(adapter: LibrarySearchAdapter) {
    // onAlbumClick must hold an ArtistsFragment.
    val fragment = adapter.onAlbumClick as ArtistsFragment
    fragment.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        val activity = fragment.activity as MainActivity
        (activity.application as Accord).reader.songListFlow.collectLatest { songs ->
            submitFromSongs(songs, adapter)
        }
    }
}
