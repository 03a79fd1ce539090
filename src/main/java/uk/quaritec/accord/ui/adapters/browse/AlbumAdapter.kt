package uk.quaritec.accord.ui.adapters.browse

import android.net.Uri

/** The albums page's rows; SongAdapter shows them on that page. */
object AlbumAdapter {
    sealed class AlbumListItem {
        /**
         * Every field may be null. SongAdapter shows the default cover when cover is null.
         */
        data class Album(val title: String?, val artist: String?, val albumId: Long?, val cover: Uri?) : AlbumListItem()
    }
}
