/*
 * Exercises code shared by the library pages under Robolectric: the playback service's
 * custom-command broadcasts to controllers, recommendation appending through
 * playQueueRecommendations and addItemsIfIdle, the SuspendAction that refills a queue preview, and
 * the add-to-playlist picker driven from a real MainActivity. The service tests bind
 * PlaybackService and act on its controller. The picker test taps views in the activity and reads
 * results back from the MediaStoreStandIn provider and from the playlist file on disk.
 * Asynchronous work is awaited with waitFor and settle before each assertion, and tearDown
 * destroys the bound service after each test.
 */
package uk.quaritec.accord.ui

import android.content.ComponentName
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import androidx.recyclerview.widget.RecyclerView
import catalogue.CatalogueServer
import com.google.common.util.concurrent.Futures
import java.io.File
import androidx.recyclerview.widget.DiffUtil
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.MediaStoreStandIn
import uk.quaritec.accord.bindPlaybackService
import uk.quaritec.accord.destroyPlaybackService
import uk.quaritec.accord.logic.player.LrcUtils
import uk.quaritec.accord.logic.player.Queue
import uk.quaritec.accord.logic.services.PlaybackService
import uk.quaritec.accord.logic.services.playQueueRecommendations
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.adapters.GenreDiffCallback
import uk.quaritec.accord.ui.adapters.QueuePreviewAdapter
import uk.quaritec.accord.ui.adapters.browse.SuspendAction
import uk.quaritec.accord.ui.adapters.browse.addItemsIfIdle
import uk.quaritec.accord.ui.fragments.browse.AddPlaylistFragment
import uk.quaritec.accord.ui.fragments.browse.AddToPlaylistFragment
import uk.quaritec.accord.ui.fragments.browse.SongFragment

/** The jobs of the files shared by the pages: SongAdapterSuspendActions, SuspendAction, the playlist picker. */
@RunWith(RobolectricTestRunner::class)
class SharedFilesTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = destroyPlaybackService()

    /**
     * Resolved against the working directory, so tests must run from the directory that holds
     * stubs/.
     */
    private val neon = File("stubs/music/Night Drive/01 Neon Lights.wav").absoluteFile
    /**
     * Uses LrcUtils.YOUTUBE_SCHEME with the id as the scheme-specific part, so the same string is
     * both the media id and the Uri payload.
     */
    private fun online(id: String) = MediaItem.Builder().setMediaId(id).setUri(Uri.fromParts(LrcUtils.YOUTUBE_SCHEME, id, null)).build()

    @Test
    fun controllersHearTheAudioFormatWhenAnItemStartsAndTheLyricsWhenTheyLoad() {
        val service = bindPlaybackService()
        val heard = mutableListOf<String>()
        // The listener records every custom action the session sends and answers each one with an
        // immediate success.
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java)))
            .setListener(object : MediaController.Listener {
                override fun onCustomCommand(controller: MediaController, command: SessionCommand, args: Bundle) =
                    Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS)).also { heard += command.customAction }
            }).buildAsync()
        // buildAsync connects in the background, so get() is called only after the future is done
        // and never blocks.
        waitFor { future.isDone }
        future.get().run {
            setMediaItem(MediaItem.Builder().setMediaId("neon").setUri(Uri.fromFile(neon)).build())
            prepare()
        }
        waitFor { "get_lyrics" in heard }
        // distinct() tolerates repeated broadcasts but still checks the order in which they were
        // first heard: the format comes before the lyrics.
        assertEquals(listOf("get_audio_format", "get_lyrics"), heard.distinct())
        assertEquals("City lights are humming", service.lyrics!!.lines.first().text)
    }

    @Test
    fun recommendationsAreAppendedOnlyWhileThePlayerIsNotIdleAndWithoutDuplicates() = CatalogueServer().start().use { catalogue ->
        catalogue.pointAt(app)
        val service = bindPlaybackService()
        // controller throws until the service has built it; runCatching turns that into a false
        // condition rather than a test failure.
        waitFor { runCatching { service.controller }.isSuccess }
        val player = service.controller
        // With an idle, empty player the item is dropped, so the count stays 0.
        service.addItemsIfIdle(listOf(online("brkSalt0006")))
        assertEquals(0, player.mediaItemCount)

        // brkCurrent7 is queued already: of the two recommendations only brkSalt0006 is appended.
        val local = MediaItem.Builder().setMediaId("neon").setUri(Uri.fromFile(neon)).build()
        service.scope.launch {
            service.playQueueRecommendations(null, Queue(listOf(local, online("brkCurrent7")), 0), false,
                PlaybackService.RecommendationSeed("Undercurrent", "Brook Vale"), "youtube", player)
        }
        // The queue starts with two items, so a count of 3 means exactly one recommendation was
        // appended.
        waitFor { player.mediaItemCount == 3 }
        // Settling before the exact check gives any further append time to show up, so the list
        // also proves that nothing else was added.
        settle()
        assertEquals(listOf("neon", "brkCurrent7", "brkSalt0006"), List(player.mediaItemCount) { player.getMediaItemAt(it).mediaId })
    }

    @Test
    fun queuePreviewIsFilledByBranchTwoBeforeItsCallback() {
        // Starts with the stale item "old" so the callback can show whether the adapter was
        // refilled first.
        val adapter = QueuePreviewAdapter()
        adapter.items += online("old")
        val queue = arrayListOf(online("a"), online("b"))
        // The diff runs from the adapter's current items to the new queue.
        val diff = DiffUtil.calculateDiff(GenreDiffCallback(adapter.items, queue, 3))
        var seen: List<String>? = null
        runBlocking { SuspendAction(adapter, queue, diff) { seen = adapter.items.map { it.mediaId } }(this) }
        // Seeing a and b rather than old shows that the items were replaced before the callback
        // ran.
        assertEquals(listOf("a", "b"), seen)
    }

    /**
     * single() throws unless exactly one picker fragment is attached.
     */
    private fun picker(activity: MainActivity) = activity.supportFragmentManager.fragments.filterIsInstance<AddToPlaylistFragment>().single()
    private fun pickerRows(activity: MainActivity): List<String> {
        // Returns an empty list while the picker or its view is absent, so it can be polled before
        // the picker appears.
        val list = activity.supportFragmentManager.fragments.filterIsInstance<AddToPlaylistFragment>().singleOrNull()
            ?.view?.findViewById<RecyclerView>(R.id.playlist_list) ?: return emptyList()
        return (0 until list.childCount).flatMap { shownTexts(list.getChildAt(it)) }
    }

    @Test
    fun createsPlaylistFilesAndAddsSongsThroughThePicker() {
        // Registered under the media authority before the activity starts, so the library and
        // playlists load from it.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        bindPlaybackService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        // The song menu's "Add to a Playlist…" opens the picker: the new-playlist row, then the playlists not
        // holding the song (no dynamic ones).
        activity.findViewById<ViewGroup>(R.id.library_list).tapText("Songs")
        // Re-read on each call because the top of the sub-fragment stack changes as pages open and
        // close.
        val songs = { activity.fragmentSwitcherView.subFragmentStack[0].last() as SongFragment }
        val list = { songs().requireView().findViewById<RecyclerView>(R.id.list) }
        waitFor { songs().view != null && list().childCount == 5 }
        // Opens the row's menu, waits until the picker shows exactly the expected rows, then
        // clicks the first row whose texts contain the playlist name.
        fun addToPlaylist(row: Int, playlist: String, expected: List<String>) {
            list().getChildAt(row).findViewById<View>(R.id.menu_btn).performClick()
            activity.findViewById<ViewGroup>(R.id.floating).tapText("Add to a Playlist…")
            waitFor { pickerRows(activity) == expected }
            assertEquals(expected, pickerRows(activity))
            picker(activity).requireView().findViewById<ViewGroup>(R.id.playlist_list).let { l ->
                (0 until l.childCount).map(l::getChildAt).first { playlist in shownTexts(it) }.performClick()
            }
            settle()
        }
        // Create through the "New Playlist…" row: the name is sanitised, and an existing file is refused (the page
        // stays open).
        repeat(2) {
            // First pass (it = 0): only Road Trip is offered. Second pass (it = 1): the Mix_Tape
            // created by the first pass is listed too.
            addToPlaylist(0, "New Playlist…", listOf("New Playlist…", "Road Trip") + List(it) { "Mix_Tape" })
            val page = activity.supportFragmentManager.fragments.last() as AddPlaylistFragment
            // Surrounding spaces are trimmed and the slash is replaced, giving the file name
            // Mix_Tape.
            page.requireView().findViewById<EditText>(R.id.playlist_name).setText(" Mix/Tape ")
            page.requireView().findViewById<View>(R.id.btn_create).performClick()
            settle()
            assertEquals(it == 1, page.isAdded)
        }
        // Closes the page left open by the refused second pass.
        activity.popContainerOrRemove()
        val file = File(app.filesDir, "accord_playlists/Mix_Tape.m3u")
        assertTrue(file.exists())

        // Lantern into the media-store playlist: one play_order past the highest.
        addToPlaylist(0, "Road Trip", listOf("New Playlist…", "Road Trip", "Mix_Tape"))
        // Road Trip is playlist 1 and holds two songs, so a count of 3 means the insert has
        // landed.
        waitFor { activity.contentResolver.query(Uri.parse("content://media/external/audio/playlists/1/members"), null, null, null, null)!!.use { it.count } == 3 }
        val orders = activity.contentResolver.query(Uri.parse("content://media/external/audio/playlists/1/members"),
            arrayOf("audio_id", "play_order"), null, null, "play_order")!!.use { c -> List(c.count) { c.moveToPosition(it); c.getLong(0) to c.getInt(1) } }
        val lantern = activity.contentResolver.query(Uri.parse("content://media/external/audio/media"), arrayOf("_id"), "title = ?", arrayOf("Lantern"), null)!!
            .use { it.moveToFirst(); it.getLong(0) }
        // The last pair must be Lantern's id with the second member's play_order plus one: if that
        // order is n, the new entry has n + 1.
        assertEquals(lantern to orders[1].second + 1, orders[2])
        // Overpass is in Road Trip already, so only the app playlist is offered; its file takes the entry.
        addToPlaylist(2, "Mix_Tape", listOf("New Playlist…", "Mix_Tape"))
        // The file reaches two lines once the entry is written; the second line is the entry
        // itself.
        waitFor { file.readLines().size == 2 }
        assertTrue(file.readLines()[1].startsWith("MediaStore:"))
        // The Playlists page lists the new playlist.
        songs().requireView().findViewById<View>(R.id.navigation_return).performClick()
        settle()
        activity.findViewById<ViewGroup>(R.id.library_list).tapText("Playlists")
        // Looked up lazily because the page's view may not exist yet; a null list reads as having
        // no texts.
        val playlists = { activity.fragmentSwitcherView.subFragmentStack[0].last().view?.findViewById<ViewGroup>(R.id.list) }
        waitFor { playlists()?.let(::shownTexts).orEmpty().contains("Mix_Tape") }
    }
}
