/*
 * Extension functions on SearchFragment that fill its search screen: online query suggestions and
 * recommended items from YouTube, and matches from the local library. updateSuggestedQueries waits
 * briefly, fetches suggestions on the IO dispatcher and rebuilds the suggestion rows.
 * updateLibraryResults filters the library on the Default dispatcher and sends the items to two
 * adapters. After each suspension, both compare their query with the fragment's current
 * onlineQuery or libraryQuery and drop stale results, so only the latest input updates the UI.
 */
package uk.quaritec.accord.ui.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.media3.common.MediaItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import uk.dalletec.innertube.YouTube
import uk.dalletec.innertube.models.AlbumItem
import uk.dalletec.innertube.models.ArtistItem
import uk.dalletec.innertube.models.PlaylistItem
import uk.dalletec.innertube.models.SearchSuggestions
import uk.dalletec.innertube.models.SongItem
import uk.quaritec.accord.logic.utils.UiUtils
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.adapters.LibrarySearchAdapter
import uk.quaritec.accord.ui.adapters.browse.searchLibrary
import uk.quaritec.libphonograph.items.Album
import uk.quaritec.libphonograph.items.Artist
import uk.quaritec.libphonograph.items.Playlist

internal suspend fun SearchFragment.updateSuggestedQueries(q: String) {
    // Debounce typing before querying suggestions.
    delay(150)
    // If more typing happened during the delay, onlineQuery no longer matches, so this call stops
    // and the newer call does the work.
    if (q != onlineQuery) return
    val suggestions = withContext(Dispatchers.IO) { fetchSearchSuggestions(q) }
    // Checked again because the network call can outlast further typing.
    if (q != onlineQuery) return
    // toMutableSet drops repeats but keeps first-seen order, then at most three remain;
    // ["a","b","a","c","d"] becomes ["a","b","c"].
    val queries = suggestions?.queries.orEmpty()
        .toMutableSet()
        .toList()
        .take(3)
    // Old rows are removed first so rows never pile up across calls.
    suggestedQueryItems.removeAllViews()
    if (queries.isEmpty()) {
        setSuggestedQueriesVisible(false, animated = true)
    } else {
        setSuggestedQueriesVisible(true, animated = false)
        val inflater = LayoutInflater.from(requireContext())
        queries.forEachIndexed { index, query ->
            val row = inflater.inflate(R.layout.layout_search_suggestion_item, suggestedQueryItems, false)
            row.findViewById<TextView>(R.id.suggestion_text).text = query
            row.findViewById<View>(R.id.suggestion_divider).apply {
                visibility = View.VISIBLE
                layoutParams = (layoutParams as ViewGroup.MarginLayoutParams).apply {
                    // Only the last row gets an 8dp bottom margin, converted to pixels; at density
                    // 2.75 that is 22px.
                    bottomMargin = if (index == queries.lastIndex) (8 * UiUtils.density).toInt() else 0
                }
            }
            // A tap puts the query in the input with the cursor at its end, hides the suggestions
            // and runs the online search.
            row.setOnClickListener {
                binding.originalSearchInput.setText(query)
                binding.originalSearchInput.setSelection(query.length)
                binding.originalSearchInput.requestFocus()
                setSuggestedQueriesVisible(false, animated = true)
                searchOnline(query)
            }
            suggestedQueryItems.addView(row)
        }
    }
    val recommendedItems = suggestions?.recommendedItems.orEmpty()
        .filter { it is SongItem || it is ArtistItem || it is AlbumItem || it is PlaylistItem }
        .filter { item -> item !is SongItem || item.musicVideoType == null || item.musicVideoType == "MUSIC_VIDEO_TYPE_ATV" }
        .distinctBy { it.id }
    suggestedSearchAdapter.submitList(recommendedItems)
}

private fun SearchFragment.searchLibrary(q: String): LibraryResults {
    fun <T : Artist> Sequence<T>.filterArtists() =
        filter {
            // Matching ignores case, and a null title never matches.
            it.title?.contains(q, true) ?: false
        }

    fun <T : Album> Sequence<T>.filterAlbums() =
        filter {
            (it.title?.contains(q, true) ?: false) || (it.albumArtist?.contains(q, true) ?: false)
        }

    fun Sequence<MediaItem>.filterSongs() =
        filter {
            it.mediaMetadata.title?.contains(q, true) ?: false
        }

    val artists = libraryData.artists.asSequence().filterArtists().toList()
    val albums = libraryData.albums.asSequence().filterAlbums().toList()
    val songs = libraryData.songs.asSequence().filterSongs().toList()
    // Invalid playlists are dropped before the title match.
    val playlists = libraryData.playlists.asSequence().filter { it.isValid }.filterIsInstance<Playlist>()
        .filter {
            (it.title?.contains(q, true) ?: false)
        }.toList()
    return LibraryResults(songs, artists, albums, playlists)
}

internal suspend fun SearchFragment.updateLibraryResults(q: String) {
    val results = withContext(Dispatchers.Default) { searchLibrary(q) }
    // Results for a query that has since changed are discarded.
    if (q != libraryQuery) return
    // ALL lists artists, then songs, albums and playlists.
    val items = when (selectedFilter) {
        SearchCategoryFilter.ALL -> {
            results.artists.map { LibrarySearchAdapter.Item.ArtistItem(it) } +
                results.songs.map { LibrarySearchAdapter.Item.Song(it) } +
                results.albums.map { LibrarySearchAdapter.Item.AlbumItem(it) } +
                results.playlists.map { LibrarySearchAdapter.Item.PlaylistItem(it) }
        }

        SearchCategoryFilter.ARTISTS -> results.artists.map { LibrarySearchAdapter.Item.ArtistItem(it) }
        SearchCategoryFilter.ALBUMS -> results.albums.map { LibrarySearchAdapter.Item.AlbumItem(it) }
        SearchCategoryFilter.SONGS -> results.songs.map { LibrarySearchAdapter.Item.Song(it) }
        SearchCategoryFilter.PLAYLISTS -> results.playlists.map { LibrarySearchAdapter.Item.PlaylistItem(it) }
    }
    // Both adapters get the same items, plus the matched songs.
    librarySearchAdapter.submitList(items, results.songs)
    librarySuggestedAdapter.submitList(items, results.songs)
}

private suspend fun SearchFragment.fetchSearchSuggestions(q: String): SearchSuggestions? {
    ensureVisitorData()
    // A failed request gives null, which the caller treats as no queries and no recommended items.
    return YouTube.searchSuggestions(q).getOrNull()
}
