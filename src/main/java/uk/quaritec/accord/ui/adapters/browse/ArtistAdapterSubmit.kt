/*
 * Turns songs or ready-made artists into filtered artist rows and diffs them against the adapter's
 * current items. The diff runs on the caller's dispatcher. Only the list swap and the update
 * dispatch move to the main thread, and they stay together so the items always match the
 * dispatched changes.
 */
package uk.quaritec.accord.ui.adapters.browse

import androidx.media3.common.MediaItem
import androidx.recyclerview.widget.DiffUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.quaritec.accord.ui.adapters.GenreDiffCallback
import uk.quaritec.accord.ui.adapters.LibrarySearchAdapter

suspend fun submitFromSongs(
    songs: List<MediaItem>,
    adapter: LibrarySearchAdapter
) {
    // Insertion order keeps the first-seen song order within each artist.
    val artistToSongs = LinkedHashMap<String, MutableList<MediaItem>>()
    songs.forEach { song ->
        val raw = song.mediaMetadata.artist?.toString()?.trim().orEmpty()
        // Trimming merges " A " with "A", and a missing or blank artist falls into one unknown
        // group.
        val key = raw.ifEmpty { "(Unknown Artist)" }
        artistToSongs.getOrPut(key) { mutableListOf() }.add(song)
    }

    // Artwork comes from the group's first song. Sorting ignores case, so differently cased names
    // sit next to each other but remain separate rows.
    val artistItems = artistToSongs.map { (name, list) ->
        ArtistItem(
            name = name,
            artworkUri = list.firstOrNull()?.mediaMetadata?.artworkUri,
            tracks = list.toList()
        )
    }.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER, ArtistItem::name))

    val filtered = adapter.filterArtists(artistItems)
    val diff = DiffUtil.calculateDiff(
        GenreDiffCallback(adapter.items, filtered, 2)
    )

    withContext(Dispatchers.Main) {
        // Kept for setQuery, which groups and filters them again.
        adapter.onPlaylistClick = songs
        adapter.items.clear()
        adapter.items.addAll(filtered)
        diff.dispatchUpdatesTo(adapter)
    }
}

/**
 * Same swap as above, for artists that are already grouped.
 */
suspend fun submitFiltered(
    artists: List<ArtistItem>,
    adapter: LibrarySearchAdapter
) {
    val filtered = adapter.filterArtists(artists)
    val diff = DiffUtil.calculateDiff(
        GenreDiffCallback(adapter.items, filtered, 2)
    )
    withContext(Dispatchers.Main) {
        adapter.items.clear()
        adapter.items.addAll(filtered)
        diff.dispatchUpdatesTo(adapter)
    }
}
