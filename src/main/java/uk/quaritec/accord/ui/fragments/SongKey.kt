package uk.quaritec.accord.ui.fragments

import androidx.media3.common.MediaItem

/** The key a song is known by among the favourites: its media id, else its Uri, else its hash. */
fun MediaItem.buildSongKey(): String =
    mediaId.ifBlank { localConfiguration?.uri?.toString() ?: hashCode().toString() }
