package uk.quaritec.accord.logic.player

import androidx.media3.common.PlaybackException
import uk.dalletec.innertube.YouTube

/**
 * mapCatching turns the thrown PlaybackException into a failed Result. A failure of player()
 * itself passes through unchanged.
 */
object YTPlayerUtils {
    /** The stream address to play [videoId] from; a video the catalogue won't play fails with a PlaybackException. */
    suspend fun streamUrlForPlayback(videoId: String): Result<String> =
        YouTube.player(videoId).mapCatching { response ->
            response.streamingData?.url
                ?: throw PlaybackException(response.reason ?: response.status, null, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND)
        }
}
