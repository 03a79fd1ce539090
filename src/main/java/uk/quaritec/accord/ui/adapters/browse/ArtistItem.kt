/*
 * One artist row: name, optional artwork, and its grouped tracks.
 */
package uk.quaritec.accord.ui.adapters.browse

import android.net.Uri
import androidx.media3.common.MediaItem

data class ArtistItem(
    val name: String,
    val artworkUri: Uri?,
    val tracks: List<MediaItem>
)
