package uk.quaritec.accord.logic.player.exoplayer

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ShuffleOrder

/** The player the service's session wraps: its ExoPlayer, which takes a staged shuffle order with the next queue. */
class EndedWorkaroundPlayer(val exoPlayer: ExoPlayer) : ForwardingPlayer(exoPlayer) {
    /** Makes the shuffle order for the next queue set here, from the queue's length; cleared once used. */
    var nextShuffleOrder: ((Int) -> ShuffleOrder)? = null

    /**
     * Only these two overloads apply the staged order; other ways of setting items leave it
     * staged.
     */
    override fun setMediaItems(mediaItems: List<MediaItem>, resetPosition: Boolean) {
        super.setMediaItems(mediaItems, resetPosition)
        takeShuffleOrder()
    }

    override fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long) {
        super.setMediaItems(mediaItems, startIndex, startPositionMs)
        takeShuffleOrder()
    }

    private fun takeShuffleOrder() {
        val factory = nextShuffleOrder ?: return
        nextShuffleOrder = null
        // Cleared before use so that each staged order is applied once. Its length is the item
        // count after the set.
        exoPlayer.setShuffleOrder(factory(exoPlayer.mediaItemCount))
    }
}
