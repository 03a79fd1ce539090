/*
 * Songs sharing one media-store genre id, with that genre's name.
 */
package uk.quaritec.libphonograph.items

import androidx.media3.common.MediaItem

data class Genre(
    val id: Long?,
    val title: String?,
    val songList: List<MediaItem>,
)
