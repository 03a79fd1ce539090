package uk.quaritec.libphonograph.items

import androidx.media3.common.MediaItem

/** An artist of the media store; [id] and [title] are null for the songs that name no artist. */
data class Artist(
    val id: Long?,
    val title: String?,
    val songList: List<MediaItem>,
)
