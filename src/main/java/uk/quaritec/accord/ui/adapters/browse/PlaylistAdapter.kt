package uk.quaritec.accord.ui.adapters.browse

import android.net.Uri
import androidx.media3.common.MediaItem

/** The playlist list's rows; LibrarySearchAdapter shows them in its playlist mode. */
object PlaylistAdapter {
    data class PlaylistRow(
        val title: String,
        val artworkUri: Uri?,
        val isFavorite: Boolean,
        val iconRes: Int?,
        val iconTintRes: Int,
        val playlistId: Long? = null,
        val songs: List<MediaItem> = emptyList(),
    ) {
        /**
         * The playlist id is preferred; for example, id 42 gives "42". Without an id, the title is
         * the key.
         */
        val key get() = playlistId?.toString() ?: title
    }
}
