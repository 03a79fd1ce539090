package uk.quaritec.accord.logic.player

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaSession.MediaItemsWithStartPosition
import java.io.File
import uk.quaritec.accord.logic.services.PlaybackService

/** Saves the player's queue, position and shuffle order to a file, and restores them after a restart. */
class LastPlayedManager(context: Context, private val player: Player) {
    private val file = File(context.filesDir, "last_played")
    private val mainHandler = Handler(Looper.getMainLooper())

    fun save() {
        // An empty queue keeps the previous save instead of overwriting it.
        if (player.mediaItemCount == 0) return
        val timeline = player.currentTimeline
        // Walks the timeline in shuffle order with repeat off, so the walk stops after the last
        // item. The result is the play order as window indices.
        val order = generateSequence(timeline.getFirstWindowIndex(true).takeIf { it != C.INDEX_UNSET }) { index ->
            timeline.getNextWindowIndex(index, Player.REPEAT_MODE_OFF, true).takeIf { it != C.INDEX_UNSET }
        }.toList().toIntArray()
        val state = Bundle().apply {
            // The local configuration is kept so that each item's Uri survives the restart.
            putParcelableArrayList("items", ArrayList(List(player.mediaItemCount) { player.getMediaItemAt(it).toBundleIncludeLocalConfiguration() }))
            putInt("index", player.currentMediaItemIndex)
            putLong("position", player.currentPosition)
            putIntArray("order", order)
        }
        val parcel = Parcel.obtain()
        try {
            state.writeToParcel(parcel, 0)
            file.writeBytes(parcel.marshall())
        } finally {
            // Recycled even when the write fails.
            parcel.recycle()
        }
    }

    /**
     * Reads the saved state on the calling thread and hands it to [callback] on the main thread, so that completing the
     * session's future there gives the queue to the player at once. A missing or unreadable save gives null.
     */
    fun restore(callback: (MediaItemsWithStartPosition?, CircularShuffleOrder.Persistent) -> Unit) {
        // A read or parse failure gives a null state, which restores no queue.
        val state = runCatching {
            val bytes = file.readBytes()
            val parcel = Parcel.obtain()
            try {
                parcel.unmarshall(bytes, 0, bytes.size)
                parcel.setDataPosition(0)
                // The class loader is set so that the nested item bundles are read with media3's
                // classes.
                Bundle.CREATOR.createFromParcel(parcel).apply { classLoader = MediaItem::class.java.classLoader }
            } finally {
                parcel.recycle()
            }
        }.getOrNull()
        val items = state?.getParcelableArrayList("items", Bundle::class.java)?.map(MediaItem::fromBundle)
        val result = items?.let { MediaItemsWithStartPosition(it, state.getInt("index"), state.getLong("position")) }
        // Built even without a save, because Persistent accepts a null array and then shuffles
        // afresh.
        val persistent = CircularShuffleOrder.Persistent(state?.getIntArray("order"))
        mainHandler.post { callback(result, persistent) }
    }

    /** Gives the notification the lyric line the service last highlighted, as its ticker. */
    class TickerProvider(@JvmField val service: PlaybackService)
}
