/*
 * Starts four coroutines in the given scope, each collecting one of the app reader's library
 * flows: songs, albums, artists and playlists. Every emission stores the new list on the fragment
 * and invalidates its library results. It then reruns the library filter only while the Apple tab
 * is not selected and the query is not blank. Because collectLatest is used, a handler still
 * running when a newer list arrives is cancelled.
 */
package uk.quaritec.accord.ui.fragments

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

import uk.quaritec.accord.Accord
import uk.quaritec.accord.ui.MainActivity

class SearchFragmentLibraryLoader(private val fragment: SearchFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Needs the fragment attached to a MainActivity: requireActivity throws when detached, and
        // the cast fails for any other host.
        val activity = fragment.requireActivity() as MainActivity
        // Each launch returns at once, so invoke ends after starting all four collectors, which
        // keep running until the scope is cancelled or the flow ends.
        scope.launch {
            (activity.application as Accord).reader.songListFlow.collectLatest { list ->
                with(fragment) {
                    librarySongs = list
                    invalidateLibraryResults()
                    if (!fragment.isAppleTabSelected && libraryQuery.isNotBlank()) applyLibraryFilter()
                }
            }
        }
        scope.launch {
            (activity.application as Accord).reader.albumListFlow.collectLatest { list ->
                with(fragment) {
                    libraryAlbums = list
                    invalidateLibraryResults()
                    if (!fragment.isAppleTabSelected && libraryQuery.isNotBlank()) applyLibraryFilter()
                }
            }
        }
        scope.launch {
            (activity.application as Accord).reader.artistListFlow.collectLatest { list ->
                with(fragment) {
                    libraryArtists = list
                    invalidateLibraryResults()
                    if (!fragment.isAppleTabSelected && libraryQuery.isNotBlank()) applyLibraryFilter()
                }
            }
        }
        scope.launch {
            (activity.application as Accord).reader.playlistListFlow.collectLatest { list ->
                with(fragment) {
                    libraryPlaylists = list
                    invalidateLibraryResults()
                    if (!fragment.isAppleTabSelected && libraryQuery.isNotBlank()) applyLibraryFilter()
                }
            }
        }
    }
}
