package uk.quaritec.libphonograph

import android.net.Uri

/**
 * Append an album id to this Uri to reach that one album's art.
 */
object Constants {
    /** The media store's album art, by album id. */
    val baseAlbumCoverUri: Uri = Uri.parse("content://media/external/audio/albumart")
}
