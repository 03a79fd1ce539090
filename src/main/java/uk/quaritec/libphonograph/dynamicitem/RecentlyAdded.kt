package uk.quaritec.libphonograph.dynamicitem

import androidx.media3.common.MediaItem
import uk.quaritec.libphonograph.items.Playlist

/** The songs added last, newest first. */
class RecentlyAdded(title: String, songList: List<MediaItem>) :
    Playlist(null, title, songList, songList.mapTo(ArrayList()) { it.mediaId })
