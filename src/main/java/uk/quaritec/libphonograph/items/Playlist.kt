package uk.quaritec.libphonograph.items

import androidx.media3.common.MediaItem

/**
 * A playlist with its songs. [members] are its entries as stored: audio ids for the media store's
 * playlists, the file's lines for the app's playlist files, song keys for the dynamic ones.
 */
open class Playlist(
    val id: Long?,
    val title: String?,
    val songList: List<MediaItem>,
    val members: ArrayList<String>,
) {
    /** A playlist the app can name: the media store may hold rows without a title. */
    val isValid: Boolean get() = title != null
}
