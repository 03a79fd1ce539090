package uk.quaritec.accord.logic.player

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import uk.dalletec.innertube.models.SongItem

object LrcUtils {
    const val YOUTUBE_SCHEME = "youtube"

    fun toMediaItem(song: SongItem): MediaItem = song.toMediaItem()

    /** The video id that [toMediaItem] put into the Uri, or null for any other Uri. */
    fun youtubeMediaIdFromUri(uri: Uri?): String? =
        uri?.takeIf { it.scheme == YOUTUBE_SCHEME }?.schemeSpecificPart?.takeIf { it.isNotEmpty() }
}

/** A catalogue song as a queue item; its Uri carries the video id until playback resolves the stream. */
fun SongItem.toMediaItem(): MediaItem =
    MediaItem.Builder()
        .setMediaId(id)
        .setUri(Uri.fromParts(LrcUtils.YOUTUBE_SCHEME, id, null))
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artists.joinToString { it.name })
                .setAlbumTitle(album?.name)
                .setArtworkUri(Uri.parse(thumbnail))
                .build()
        )
        .build()
