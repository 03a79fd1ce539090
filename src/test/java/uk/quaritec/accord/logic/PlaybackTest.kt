package uk.quaritec.accord.logic

import android.os.Looper
import androidx.media3.common.MediaItem
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.quaritec.accord.bindPlaybackService
import uk.quaritec.accord.logic.services.PlaybackService
import uk.quaritec.accord.ui.MainActivity

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun launch(): Pair<PlaybackService, MainActivity> {
        val service = bindPlaybackService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        return service to activity
    }

    private fun item(id: String) = MediaItem.Builder().setMediaId(id).setUri("file:///music/$id.wav").build()
    private fun ids(player: androidx.media3.common.Player) = List(player.mediaItemCount) { player.getMediaItemAt(it).mediaId }

    @Test
    fun playsListAtChosenItemAndQueuesNextAndLast() {
        val (service, activity) = launch()
        val player = activity.player!!
        player.setMediaItems(listOf(item("a"), item("b"), item("c")), 1, 0)
        player.prepare()
        player.play()
        settle()
        val played = service.endedWorkaroundPlayer!!
        assertEquals(listOf("a", "b", "c"), ids(played))
        assertEquals(1, played.currentMediaItemIndex)
        assertTrue(played.playWhenReady)

        player.addMediaItem(player.currentMediaItemIndex + 1, item("next"))
        player.addMediaItem(item("last"))
        settle()
        assertEquals(listOf("a", "b", "next", "c", "last"), ids(played))
    }
}
