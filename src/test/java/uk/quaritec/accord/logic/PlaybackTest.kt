/*
 * Drives the playback service the way a device would: through the activity's player, a
 * MediaBrowser bound by ComponentName, a media button broadcast, and direct calls on the service.
 * Each test binds a fresh service before anything connects, and tearDown destroys it so its player
 * threads end with the test. The service works on other threads, so every check first waits with
 * settle, which alternates idling the main looper with real sleeps. Assertions read the service's
 * endedWorkaroundPlayer, so they check what reached the service rather than what the activity's
 * player reports.
 */
package uk.quaritec.accord.logic

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.MediaSession.MediaItemsWithStartPosition
import androidx.media3.session.SessionToken
import catalogue.CatalogueServer
import catalogue.RecommendationServer
import com.google.common.util.concurrent.SettableFuture
import java.io.File
import java.time.Duration
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.quaritec.accord.bindPlaybackService
import uk.quaritec.accord.destroyPlaybackService
import uk.quaritec.accord.logic.services.PlaybackService
import uk.quaritec.accord.logic.services.playbackResumptionJob
import uk.quaritec.accord.ui.MainActivity
import uk.quaritec.accord.ui.fragments.getDefaultSharedPreferences

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs after every test, failed ones included, so no service from one test is still alive when
     * the next one binds.
     */
    @After
    fun tearDown() = destroyPlaybackService()

    /** Runs the main looper until [done], giving the service's worker threads time. */
    private fun settle(done: () -> Boolean = { false }) {
        // Twenty rounds of 100 ms of looper time and a 25 ms real sleep cap the wait at about 2 s
        // of looper time. The default [done] never holds, so it runs all twenty rounds. The sleep
        // gives threads outside the shadow looper, such as the player's, time to run.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(25)
        }
    }

    private fun launch(): Pair<PlaybackService, MainActivity> {
        val service = bindPlaybackService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The activity's player is set only after launch has returned, so tests wait for it
        // instead of reading it straight after setup.
        settle { activity.player != null }
        return service to activity
    }

    /**
     * Each item gets a 120 000 ms duration in its metadata; the restart test relies on it to turn
     * a 30 000 ms start position into a completion of 0.25.
     */
    private fun item(id: String) = MediaItem.Builder().setMediaId(id).setUri("file:///music/$id.wav")
        .setMediaMetadata(MediaMetadata.Builder().setDurationMs(120_000).build()).build()

    private fun ids(player: Player) = List(player.mediaItemCount) { player.getMediaItemAt(it).mediaId }
    /**
     * Follows the timeline's shuffle order from its first window, taking next indices with repeat
     * off until C.INDEX_UNSET. For three items shuffled as 2, 0, 1 it returns [2, 0, 1].
     */
    private fun shuffled(player: Player) = player.currentTimeline.let { t ->
        generateSequence(t.getFirstWindowIndex(true)) { t.getNextWindowIndex(it, Player.REPEAT_MODE_OFF, true).takeIf { n -> n != C.INDEX_UNSET } }.toList()
    }

    @Test
    fun playsListAtChosenItemAndQueuesNextAndLast() {
        val (service, activity) = launch()
        val player = activity.player!!
        player.setMediaItems(listOf(item("a"), item("b"), item("c")), 1, 0)
        player.prepare()
        player.play()
        settle()
        // The controller's calls reach the service's player only after the settle, so the checks
        // read the service side to prove they arrived.
        val played = service.endedWorkaroundPlayer!!
        assertEquals(listOf("a", "b", "c"), ids(played))
        assertEquals(1, played.currentMediaItemIndex)
        assertTrue(played.playWhenReady)

        // currentMediaItemIndex is 1, so "next" is inserted at index 2, after "b" and before "c",
        // while "last" is appended at the end.
        player.addMediaItem(player.currentMediaItemIndex + 1, item("next"))
        player.addMediaItem(item("last"))
        settle()
        assertEquals(listOf("a", "b", "next", "c", "last"), ids(played))
    }

    @Test
    fun restartRestoresLastQueueForBrowsingAndForMediaButtonPlayback() {
        val (first, activity) = launch()
        activity.player!!.run {
            setMediaItems(List(6) { item("s$it") }, 1, 30_000)
            shuffleModeEnabled = true
        }
        settle()
        // The shuffle order is read from the first service's player before the restart destroys
        // it, so it can be compared with the resumed queue.
        val order = shuffled(first.endedWorkaroundPlayer!!)

        val service = bindPlaybackService() // a restart: the first service is destroyed
        // Without playback only the start item comes back, with its status and completion.
        val browser = MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        settle { browser.isDone }
        val root = browser.get().getLibraryRoot(LibraryParams.Builder().setRecent(true).build())
        settle { root.isDone }
        val children = browser.get().getChildren(root.get().value!!.mediaId, 0, 10, null)
        settle { children.isDone }
        val recent = children.get().value!!.single()
        assertEquals("s1", recent.mediaId)
        // 0.25 is the 30 000 ms start position over the 120 000 ms duration set by item.
        assertEquals(1, recent.mediaMetadata.extras!!.getInt("android.media.extra.PLAYBACK_STATUS"))
        assertEquals(0.25, recent.mediaMetadata.extras!!.getDouble("androidx.media.MediaItem.Extras.COMPLETION_PERCENTAGE"), 1e-9)

        // A play button press reaches the service, which resumes the whole queue in its shuffle order.
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.packageName)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)))
        settle()
        // The receiver starts the service with the press; the binds of the controllers were recorded before it.
        val press = generateSequence { shadowOf(app).nextStartedService }.first { it.action == Intent.ACTION_MEDIA_BUTTON }
        // The shadow only records starts, so the test hands the intent to onStartCommand itself,
        // with flags 0 and start id 1.
        service.onStartCommand(press, 0, 1)
        val player = service.endedWorkaroundPlayer!!
        settle { player.mediaItemCount > 0 }
        assertEquals(List(6) { "s$it" }, ids(player))
        assertEquals(1, player.currentMediaItemIndex)
        assertEquals(order, shuffled(player))
        assertTrue(player.playWhenReady)
    }

    @Test
    fun missingSavedQueueFailsTheFuture() {
        val service = bindPlaybackService()
        val settable = SettableFuture.create<MediaItemsWithStartPosition>()
        runBlocking { service.playbackResumptionJob(settable, true) }
        settle { settable.isDone }
        // get on a future that failed throws ExecutionException, which runCatching captures; a
        // successful result would make this false.
        assertTrue(runCatching { settable.get() }.exceptionOrNull() is ExecutionException)
    }

    @Test
    fun eachProviderSettingGivesCatalogueRecommendations() = CatalogueServer().start().use { catalogue ->
        RecommendationServer(catalogue.catalogue).start().use { recommendations ->
            catalogue.pointAt(app)
            recommendations.pointAt(app)
            val (service, _) = launch()
            val seed = PlaybackService.RecommendationSeed("Undercurrent", "Brook Vale")
            val settings = app.getDefaultSharedPreferences()
            val found = listOf("youtube", "spotify", "deezer").associateWith { provider ->
                settings.edit().putString(PlaybackService.PROVIDER_KEY, provider).commit()
                runBlocking { service.recommendationsSearch(null, seed, service.controller, emptyList()) }.map { it.mediaId }
            }
            assertEquals(listOf("brkSalt0006", "brkCurrent7"), found["youtube"])
            assertEquals(listOf("brkSalt0006"), found["spotify"])
            assertEquals(listOf("brkSalt0006"), found["deezer"])
            // Only two requests reach the recommendation server, Spotify then Deezer, in the order
            // associateWith ran the providers; the youtube setting is answered without it.
            assertEquals(listOf("/spotify/recommendations", "/deezer/recommendations"), recommendations.requests)
        }
    }

    @Test
    fun notificationTickerShowsHighlightedLyricLine() {
        val (service, activity) = launch()
        // The path is relative to the working directory of the test run; absoluteFile gives
        // Uri.fromFile a full file URI.
        val song = File("stubs/music/Night Drive/01 Neon Lights.wav").absoluteFile
        activity.player!!.run {
            setMediaItem(MediaItem.Builder().setMediaId("neon").setUri(Uri.fromFile(song)).build())
            prepare()
            play()
        }
        val notifications = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        settle { notifications.allNotifications.any { it.tickerText != null } }
        // The lines are 100 ms apart, so which one is current depends on how fast the machine starts playing.
        val ticker = notifications.allNotifications.last().tickerText
        assertTrue(ticker in listOf("City lights are humming", "Neon on the road", "We drive into the night"))
        assertEquals(ticker, service.lastSentHighlightedLyric)
    }
}
