/*
 * Read-only shape of an album; MiscUtils.AlbumImpl implements it.
 */
package uk.quaritec.libphonograph.items

import android.net.Uri
import androidx.media3.common.MediaItem

interface Album {
    val id: Long?
    val title: String?
    val albumArtist: String?
    val cover: Uri?
    val songList: List<MediaItem>
}
