package uk.quaritec.libphonograph.dynamicitem

import androidx.media3.common.MediaItem
import uk.quaritec.libphonograph.items.Playlist

/** The library's songs whose keys are among the favourite keys, which are its members. */
class Favorite(title: String, songList: List<MediaItem>, keys: Collection<String>) :
    Playlist(null, title, songList, ArrayList(keys))
