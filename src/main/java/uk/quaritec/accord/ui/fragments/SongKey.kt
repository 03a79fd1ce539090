package uk.quaritec.accord.ui.fragments

import androidx.media3.common.MediaItem
import uk.quaritec.accord.ui.fragments.browse.OnlineAlbumDetailFragment

/** The key a song is known by among the favourites: its media id, else its Uri, else its hash. */
fun MediaItem.buildSongKey(): String = OnlineAlbumDetailFragment.buildSongKey(this)
