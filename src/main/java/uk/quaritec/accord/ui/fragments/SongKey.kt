package uk.quaritec.accord.ui.fragments

import androidx.fragment.app.Fragment
import androidx.media3.common.MediaItem
import uk.dalletec.innertube.loadFavoriteKeys
import uk.dalletec.innertube.saveFavoriteKeys
import uk.quaritec.accord.ui.fragments.browse.OnlineAlbumDetailFragment
import uk.quaritec.libphonograph.dynamicitem.Favorite
import uk.quaritec.libphonograph.items.Playlist

/** The key a song is known by among the favourites: its media id, else its Uri, else its hash. */
fun MediaItem.buildSongKey(): String = OnlineAlbumDetailFragment.buildSongKey(this)

/**
 * The song menus' "add to playlist" and "favourite" both name the favourites playlist: the song joins it, or leaves it
 * when it is already there, as the menu's label says. No playlist found leaves things as they are.
 */
fun Fragment.toggleFavorite(song: MediaItem, playlist: Playlist?) {
    // Only the favourites playlist is handled; any other playlist, or null, returns with no
    // change.
    if (playlist !is Favorite) return
    val keys = requireContext().loadFavoriteKeys()
    val key = song.buildSongKey()
    // The keys are loaded and saved on every call, so a second call with the same song undoes the
    // first.
    requireContext().saveFavoriteKeys(if (key in keys) keys - key else keys + key)
}
