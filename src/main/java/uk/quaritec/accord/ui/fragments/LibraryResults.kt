package uk.quaritec.accord.ui.fragments

import androidx.media3.common.MediaItem
import uk.quaritec.libphonograph.items.Artist
import uk.quaritec.libphonograph.items.Playlist
import uk.quaritec.libphonograph.utils.MiscUtils

/**
 * The library's items that match one search query, by kind.
 */
data class LibraryResults(
    val songs: List<MediaItem>,
    val artists: List<Artist>,
    val albums: List<MiscUtils.AlbumImpl>,
    val playlists: List<Playlist>,
)
