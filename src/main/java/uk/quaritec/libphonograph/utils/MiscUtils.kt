/*
 * Holds AlbumImpl, the data-class form of Album that LibraryReader builds, so albums compare, hash
 * and copy by their fields.
 */
package uk.quaritec.libphonograph.utils

import android.net.Uri
import androidx.media3.common.MediaItem
import uk.quaritec.libphonograph.items.Album

object MiscUtils {
    data class AlbumImpl(
        override val id: Long?,
        override val title: String?,
        override val albumArtist: String?,
        override val cover: Uri?,
        override val songList: List<MediaItem>,
    ) : Album
}
