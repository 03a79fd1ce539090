/*
 * Wraps three network lookups for the browse screens. The playback lookup rethrows every failure
 * as a PlaybackException with a network or remote error code. The album and artist lookups drop
 * the failure and yield null instead.
 */
package uk.quaritec.accord.ui.fragments.browse

import androidx.media3.common.PlaybackException

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import uk.dalletec.innertube.YouTube
import uk.quaritec.accord.logic.player.YTPlayerUtils

// Loads the player response, turning any failure into a PlaybackException
internal suspend fun fetchPlaybackResponse(videoId: String) =
    YTPlayerUtils.streamUrlForPlayback(videoId).getOrElse { e ->
        throw when (e) {
            is PlaybackException -> e
            is ConnectException, is UnknownHostException -> PlaybackException(
                "No internet connection",
                e,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
            )
            is SocketTimeoutException -> PlaybackException(
                "Connection timed out",
                e,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
            )
            else -> PlaybackException(
                "Unable to load stream",
                e,
                PlaybackException.ERROR_CODE_REMOTE_ERROR
            )
        }
    }

/**
 * Any failure in the Result from YouTube.album becomes null, so callers branch on null rather than
 * catch. The literal true is passed through unchanged.
 */
internal suspend fun fetchAlbumOrNull(browseId: String) =
    YouTube.album(browseId, true).getOrNull()

/**
 * Follows the same null-on-failure rule as the album lookup, and the cause is discarded.
 */
internal suspend fun fetchArtistOrNull(browseId: String) =
    YouTube.artist(browseId).getOrNull()
