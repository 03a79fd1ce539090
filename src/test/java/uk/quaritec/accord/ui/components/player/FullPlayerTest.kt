/*
 * Tests the FullPlayer panel inside MainActivity. It covers opening from the bar with lyrics and
 * play/pause, the optional full-screen backdrop, the cover and queue transition with pause
 * scaling, and lyric auto-scroll. launch binds PlaybackService once per test, builds a fresh
 * activity, loads the given songs into its player and returns the FullPlayer view. Main-looper
 * time moves only when a test idles it; waitUntil also sleeps in real time so that work off the
 * main thread can progress. Songs carry their artwork as bytes.
 */
package uk.quaritec.accord.ui.components.player

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import java.io.File
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.MediaStoreStandIn
import uk.quaritec.accord.bindPlaybackService
import uk.quaritec.accord.destroyPlaybackService
import uk.quaritec.accord.logic.services.PlaybackService
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.MainActivity
import uk.quaritec.accord.ui.components.lyrics.Lyric
import uk.quaritec.accord.ui.components.lyrics.Lyrics
import uk.quaritec.accord.ui.components.lyrics.LyricsLineView
import uk.quaritec.accord.ui.components.lyrics.LyricsView
import uk.quaritec.accord.ui.components.scroll.ListenableNestedScrollView
import uk.quaritec.accord.ui.fragments.getDefaultSharedPreferences

/**
 * NATIVE graphics mode makes canvas drawing and bitmaps real, so rendered sizes and drawables can
 * be checked, and the fixed screen qualifiers keep layout sizes the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class FullPlayerTest {
    private val cover = File("stubs/music/Night Drive/cover.png").readBytes()

    /**
     * Advances the paused main looper's clock by ms, running everything that falls due in that
     * span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Each round sleeps 20 ms of wall time and advances the looper 20 ms, then checks again; after
     * 20 s of wall time check throws IllegalStateException with "timed out".
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            idle(20)
        }
    }

    /**
     * The id doubles as the Uri; the artwork is optional bytes tagged as the front cover.
     */
    private fun song(id: String, title: String, artwork: ByteArray?) = MediaItem.Builder().setMediaId(id).setUri(id).setMediaMetadata(
        MediaMetadata.Builder().setTitle(title).setArtworkData(artwork, MediaMetadata.PICTURE_TYPE_FRONT_COVER).build()
    ).build()

    private var service: PlaybackService? = null

    @After
    fun stopService() = destroyPlaybackService()

    private fun launch(vararg songs: MediaItem): Pair<MainActivity, FullPlayer> {
        // The service is bound on the first call only, so a test that launches twice reuses it.
        if (service == null) service = bindPlaybackService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets activity setup run before the items are set, then idles again so the player picks
        // them up.
        idle(1000)
        activity.player!!.setMediaItems(songs.toList())
        idle(500)
        return activity to activity.findViewById(R.id.full_player)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun opensFromTheBarWithTheSongPlayingThroughTheServiceAndItsLyrics() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        val (activity, fullPlayer) = launch()
        // Takes the first emission of the library's song list.
        val neon = runBlocking { activity.mLibraryHelper.songListFlow.first() }.first { it.mediaMetadata.title == "Neon Lights" }
        val player = activity.player!!
        // The library's cover Uris load once the app's album-cover fetcher is registered; here the cover travels as bytes.
        player.setMediaItem(neon.buildUpon().setMediaMetadata(neon.mediaMetadata.buildUpon()
            .setArtworkData(cover, MediaMetadata.PICTURE_TYPE_FRONT_COVER).build()).build())
        player.prepare()
        // The service broadcasts get_lyrics once they load when applyLyrics is joined (with search); until then the
        // player asks for them when it opens.
        waitUntil { service!!.lyrics != null }
        assertEquals("Neon Lights", fullPlayer.text(R.id.full_player_preview_title))
        fullPlayer.findViewById<View>(R.id.full_player_preview).performClick()
        val lyricsView = fullPlayer.findViewById<LyricsView>(R.id.full_player_lyrics)
        // Opening the player shows the cover as a bitmap and fills the lyrics view with one child
        // per line.
        waitUntil { fullPlayer.coverSimpleImageView.drawable is BitmapDrawable && lyricsView.childCount > 0 }
        assertTrue(fullPlayer.isExpanded)
        assertEquals("Neon Lights", fullPlayer.text(R.id.full_player_title))
        assertEquals(listOf("City lights are humming", "Neon on the road", "We drive into the night"),
            lyricsView.children.map { (it as TextView).text.toString() }.toList())

        val playPause = fullPlayer.findViewById<TextView>(R.id.full_player_play_pause)
        // A paused player shows Play; each click flips both the service player's playWhenReady and
        // the label.
        assertEquals("Play", playPause.text)
        playPause.performClick()
        idle(500)
        assertTrue(service!!.endedWorkaroundPlayer!!.playWhenReady)
        assertEquals("Pause", playPause.text)
        playPause.performClick()
        idle(500)
        assertFalse(service!!.endedWorkaroundPlayer!!.playWhenReady)
        // Back collapses the expanded player.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(fullPlayer.isExpanded)
    }

    @Test
    fun fullScreenArtworkIsRenderedOnlyWithTheSettingAndNeverFromAStaleRender() {
        val (activity, offPlayer) = launch(song("1", "Neon Lights", cover))
        waitUntil { offPlayer.coverSimpleImageView.drawable is BitmapDrawable }
        idle(500)
        // Without the setting, no backdrop is drawn even once the cover is showing.
        assertEquals(null, offPlayer.findViewById<ImageView>(R.id.full_player_backdrop).drawable)

        activity.getDefaultSharedPreferences().edit()
            .putBoolean("settings_ui_fullscreen_album_art", true).commit()
        // This activity is built after the commit, so it reads the setting.
        val (_, fullPlayer) = launch(song("1", "Neon Lights", cover))
        val backdrop = fullPlayer.findViewById<ImageView>(R.id.full_player_backdrop)
        waitUntil { backdrop.drawable != null }
        val rendered = (backdrop.drawable as BitmapDrawable).bitmap
        // The backdrop is rendered at the full player's own size.
        assertEquals(fullPlayer.width to fullPlayer.height, rendered.width to rendered.height)

        // A render started under an older token is dropped when it finishes.
        var done = false
        val source = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
        MainScope().launch { fullPlayer.renderFullScreenBackdrop(source, 40, 40, 0, "1"); done = true }
        waitUntil { done }
        // assertSame checks identity: the earlier bitmap is still the one shown.
        assertSame(rendered, (backdrop.drawable as BitmapDrawable).bitmap)
    }

    @Test
    fun switchingToTheQueueAnimatesTheCoverAndPausingScalesIt() {
        // Before the cover is laid out, pausing scales it without retargeting.
        val (_, collapsed) = launch(song("1", "Neon Lights", null))
        idle(1000)
        // A paused cover shrinks to a scale of 0.85.
        assertEquals(0.85f, collapsed.coverSimpleImageView.scaleX, 0.001f)

        val (_, fullPlayer) = launch(song("1", "Neon Lights", null), song("2", "Overpass", null))
        fullPlayer.setExpanded(true)
        idle(1000)
        val coverView = fullPlayer.coverSimpleImageView
        val queue = fullPlayer.findViewById<View>(R.id.full_player_queue)
        // The cover's size in the queue is 64 dp, converted to pixels with the screen density.
        val smallSize = 64 * coverView.resources.displayMetrics.density
        // Robolectric runs a whole animation in one idle; each frame's values are seen before it is drawn.
        val fractions = ArrayList<Float>()
        val pauseScales = ArrayList<Float>()
        var queueShownMidway = false
        // Records each frame's values before it draws; returning true lets the frame proceed.
        fullPlayer.viewTreeObserver.addOnPreDrawListener {
            fractions += fullPlayer.transformationFraction
            pauseScales += fullPlayer.coverPauseScale
            // The queue must stay hidden while the transition is between 10% and 90%.
            if (fullPlayer.transformationFraction in 0.1f..0.9f) queueShownMidway = queueShownMidway || queue.isShown
            true
        }
        fullPlayer.findViewById<View>(R.id.full_player_queue_button).performClick()
        assertEquals(FullPlayer.ContentType.PLAYLIST, fullPlayer.contentType)
        idle(500)
        assertTrue(fractions.any { it > 0.1f && it < 0.9f })
        assertFalse(queueShownMidway)
        assertEquals(1f, fullPlayer.transformationFraction)
        assertTrue(queue.isShown)
        assertEquals(2, (queue as androidx.recyclerview.widget.RecyclerView).adapter!!.itemCount)
        // The visible width is the layout width times the scale, so the cover must look 64 dp wide
        // in the queue.
        assertEquals(smallSize, coverView.width * coverView.scaleX, 0.5f)

        // The paused cover in the queue keeps its small size: pausing retargets it each frame.
        fullPlayer.player!!.play()
        idle(500)
        assertTrue(pauseScales.any { it > 0.86f && it < 0.99f })
        assertEquals(1f, fullPlayer.coverPauseScale)
        assertEquals(smallSize, coverView.width * coverView.scaleX, 0.5f)

        fullPlayer.findViewById<View>(R.id.full_player_queue_button).performClick()
        idle(700)
        // Switching back runs the transition to 0, hides the queue and leaves the playing cover at
        // full scale.
        assertEquals(0f, fullPlayer.transformationFraction)
        assertFalse(queue.isShown)
        assertEquals(1f, coverView.scaleX)
    }

    @Test
    fun lyricsScrollLineByLineUnlessTheUserScrolls() {
        val (_, fullPlayer) = launch(song("1", "Neon Lights", null))
        fullPlayer.setExpanded(true)
        idle(500)
        // Thirty lines one second apart, timed from 1 s to 30 s.
        fullPlayer.lyricsViewModel.lyrics.value = Lyrics((1..30).map { Lyric(it * 1000L, "Line $it") })
        idle(2000)
        val lyricsView = fullPlayer.findViewById<LyricsView>(R.id.full_player_lyrics)
        val scroll = fullPlayer.findViewById<ListenableNestedScrollView>(R.id.full_player_lyrics_scroll)
        assertEquals((1..30).map { "Line $it" }, lyricsView.children.map { (it as TextView).text.toString() }.toList())
        assertEquals(0, scroll.scrollY)
        idle(5000)
        val second = lyricsView.getChildAt(1) as LyricsLineView
        // Auto-scroll brings the active line's top to the top of the scroll view, so scrollY
        // equals the line's top minus the lyrics view's top padding.
        assertEquals(second.top - lyricsView.paddingTop, scroll.scrollY)
        assertEquals(1f, second.alpha)

        val now = SystemClock.uptimeMillis()
        // A finger down without a release holds the scroll where it is.
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        idle(5000)
        assertEquals(second.top - lyricsView.paddingTop, scroll.scrollY)
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10f, 10f, 0))
        idle(5000)
        // After the release, auto-scroll resumes and moves past the second line.
        assertTrue(scroll.scrollY > second.top - lyricsView.paddingTop)
    }
}
