/*
 * Answers a media session's resumption request by restoring the last played queue on the Default
 * dispatcher and completing the given future from inside the restore callback. A failed restore
 * completes the future with an exception rather than leaving it pending. For playback, a shuffle
 * order is parked on endedWorkaroundPlayer just before the future is set. Completing the future is
 * expected to take that shuffle order up. Otherwise, a single start item with playback-status
 * extras is returned.
 */
package uk.quaritec.accord.logic.services

import android.os.Bundle
import android.util.Log

import androidx.media3.common.C
import androidx.media3.session.MediaSession.MediaItemsWithStartPosition

import com.google.common.util.concurrent.SettableFuture

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import uk.quaritec.accord.logic.player.CircularShuffleOrder

/**
 * Restores the last played queue from [lastPlayedManager] and completes [settable] with it.
 *
 * When playback is requested, the full queue is handed over and the saved
 * [CircularShuffleOrder.Persistent] becomes the player's next shuffle order. Otherwise only the
 * start item is returned, with its completion status and percentage stored in the metadata extras.
 *
 * @param settable the future that receives the media items and start position for the media session.
 * @param isForPlayback whether playback is being started with the restored queue.
 */
internal suspend fun PlaybackService.playbackResumptionJob(
    settable: SettableFuture<MediaItemsWithStartPosition>,
    isForPlayback: Boolean
) {
    withContext(Dispatchers.Default) {
        lastPlayedManager.restore { mediaItemsWithStartPosition, persistent ->
            if (mediaItemsWithStartPosition == null) {
                // The future is still completed, exceptionally, so whoever waits on it is not left
                // hanging. Return@restore then leaves only the callback.
                val exception = NullPointerException(
                    "null MediaItemsWithStartPosition, see former logs for root cause"
                )
                Log.e("GramoPlaybackService", Log.getStackTraceString(exception))
                settable.setException(exception)
                return@restore
            }

            val mediaItems = mediaItemsWithStartPosition.mediaItems
            val startPositionMs = mediaItemsWithStartPosition.startPositionMs

            // Precondition: no shuffle order may be left over from an earlier resumption. A
            // non-null value makes error throw an IllegalStateException.
            val shuffleFactory = endedWorkaroundPlayer?.nextShuffleOrder
            if (shuffleFactory != null) error("shuffleFactory was found orphaned")

            // An empty restored queue skips both branches and is passed on unchanged by the last
            // else.
            if (isForPlayback && mediaItems.isNotEmpty()) {
                // The factory is called with whether the saved persistent.data is null.
                endedWorkaroundPlayer?.nextShuffleOrder = persistent.shuffleFactory(persistent.data == null)
                settable.set(mediaItemsWithStartPosition)
                // The check right after set expects completing the future to have cleared
                // nextShuffleOrder during that call. If it is still set, error throws.
                if (endedWorkaroundPlayer?.nextShuffleOrder != null) error("shuffleFactory was not consumed during resumption")
            } else if (mediaItems.isNotEmpty()) {
                // startIndex is used directly as an index into the restored list.
                var mediaItem = mediaItems[mediaItemsWithStartPosition.startIndex]
                val mediaMetadata = mediaItem.mediaMetadata
                val durationMs = mediaMetadata.durationMs

                // Status extras are only added when the duration is known and positive and a start
                // position was saved; otherwise the item is returned as restored.
                if (durationMs != null && durationMs > 0 && startPositionMs != C.TIME_UNSET) {
                    mediaItem = with (mediaItem.buildUpon()) {
                        setMediaMetadata(
                            with (mediaMetadata.buildUpon()) {
                                // Existing extras are copied into a new Bundle, starting from
                                // Bundle.EMPTY when there are none, so the restored metadata's own
                                // bundle is left as it was.
                                setExtras(
                                    Bundle(mediaMetadata.extras ?: Bundle.EMPTY)
                                        .apply {
                                            // playback status: 0 = not played, 1 = partially played, 2 = fully played
                                            when (startPositionMs) {
                                                // Example: a start of 0 gives status 0, a start
                                                // equal to the duration gives 2, and 30000 of 120000
                                                // ms gives status 1 with completion 0.25. A start
                                                // past the duration is clamped to 1.0 but keeps
                                                // status 1.
                                                0L -> {
                                                    putInt(
                                                        "android.media.extra.PLAYBACK_STATUS",
                                                        0
                                                    )
                                                }
                                                durationMs -> {
                                                    putInt(
                                                        "android.media.extra.PLAYBACK_STATUS",
                                                        2
                                                    )
                                                }
                                                else -> {
                                                    putInt(
                                                        "android.media.extra.PLAYBACK_STATUS",
                                                        1
                                                    )
                                                    putDouble(
                                                        "androidx.media.MediaItem.Extras.COMPLETION_PERCENTAGE",
                                                        (startPositionMs.toDouble() / durationMs.toDouble()).coerceIn(0.0, 1.0)
                                                    )
                                                }
                                            }
                                        }
                                )
                            }.build()
                        )

                        build()
                    }
                }

                // Only the start item is returned, so its index becomes 0 while the saved position
                // is kept.
                settable.set(
                    MediaItemsWithStartPosition(
                        listOf(mediaItem),
                        0,
                        startPositionMs
                    )
                )
            } else settable.set(mediaItemsWithStartPosition)
        }
    }
}
