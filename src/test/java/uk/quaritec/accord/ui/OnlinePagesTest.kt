/*
 * Drives the online album, artist, album-list and album-description pages of MainActivity under
 * Robolectric, with a local CatalogueServer serving the catalogue and a bound PlaybackService
 * receiving queues. Each test pushes a page onto the first tab's sub-stack, waits until its
 * progress bar is gone, then checks the shown text, which buttons are enabled, and the media ids
 * and index the service's player ends up holding. The server is started and pointed at the
 * application before the service is bound and the activity is built. The service is destroyed
 * before the server is closed.
 */
package uk.quaritec.accord.ui

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import catalogue.CatalogueServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import uk.dalletec.innertube.loadFavoriteKeys
import uk.quaritec.accord.bindPlaybackService
import uk.quaritec.accord.destroyPlaybackService
import uk.quaritec.accord.logic.services.PlaybackService
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.fragments.browse.AlbumDescriptionFragment
import uk.quaritec.accord.ui.fragments.browse.OnlineAlbumDetailFragment
import uk.quaritec.accord.ui.fragments.browse.OnlineArtistAlbumsFragment
import uk.quaritec.accord.ui.fragments.browse.OnlineArtistDetailFragment

@RunWith(RobolectricTestRunner::class)
class OnlinePagesTest {
    private lateinit var server: CatalogueServer
    private lateinit var activity: MainActivity
    private lateinit var service: PlaybackService

    @Before
    fun start() {
        // The server is started and pointed at the application before the service and activity
        // exist, so every page built in a test is created after it is in place.
        server = CatalogueServer().start()
        server.pointAt(RuntimeEnvironment.getApplication())
        service = bindPlaybackService()
        // The samples last 0.3 s and play in real time: repeating the current one keeps the chosen index in place.
        service.endedWorkaroundPlayer!!.repeatMode = Player.REPEAT_MODE_ONE
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
    }

    @After
    fun stop() {
        destroyPlaybackService()
        server.close()
    }

    /**
     * Returns the same fragment it pushed, so a caller can chain a wait on it and read its views
     * later.
     */
    private fun <T : Fragment> push(page: T): T = page.also { activity.fragmentSwitcherView.addFragmentToCurrentStack(it) }

    /**
     * Returns a predicate rather than a Boolean, so it can be checked again on every poll. It is
     * false while the page has no view yet and while the progress bar is still showing.
     */
    private fun loaded(page: Fragment) = { page.view?.findViewById<View>(R.id.progressBar)?.visibility == View.GONE }

    /**
     * The last entry of sub-stack 0 is the page most recently opened on the first tab. Tests use
     * it after a click that opens a page on its own.
     */
    private fun top() = activity.fragmentSwitcherView.subFragmentStack[0].last()

    private fun text(page: Fragment, id: Int) = page.requireView().findViewById<TextView>(id).text.toString()

    /**
     * Reads only the rows the RecyclerView has attached, so a list taller than the screen would be
     * cut short. This is why one test asks for a tall screen.
     */
    private fun rows(page: Fragment, id: Int): List<String> = page.requireView().findViewById<RecyclerView>(id).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
    }

    /** The service's queue and its current index, as soon as [count] items are in it. */
    private fun queue(count: Int): Pair<List<String>, Int> {
        // For example, after Play on the two-track album, queue(2) returns the two ids in album
        // order, paired with index 0.
        val played = service.endedWorkaroundPlayer!!
        poll { played.mediaItemCount == count }
        return List(count) { played.getMediaItemAt(it).mediaId } to played.currentMediaItemIndex
    }

    /**
     * Pushes an artist page built from an id and a display name, and returns only once it has
     * loaded.
     */
    private fun artistPage() = push(OnlineArtistDetailFragment().apply {
        arguments = bundleOf("artist_id" to "UCadalark", "artist_name" to "Ada Lark")
    }).also { waitFor(loaded(it)) }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the cover is decoded by ImageDecoder
    fun albumPageShowsTheAlbumOnceLoaded() {
        val page = push(OnlineAlbumDetailFragment.create("MPREnorthern", "Northern", "Ada Lark", null))
        // The cover is decoded separately from the track list, so the wait also covers the header
        // image being set.
        waitFor { loaded(page)() && page.requireView().findViewById<ImageView>(R.id.ivHeaderArt).drawable != null }
        // While an online page is on top, the library base page stays in the stack but is hidden.
        assertTrue(activity.fragmentSwitcherView.baseFragments[0].isHidden)
        assertEquals("Northern Lights", text(page, R.id.tvAlbumTitle))
        assertEquals("Ada Lark", text(page, R.id.tvAlbumArtist))
        assertEquals(listOf("Aurora", "Polar Night"), rows(page, R.id.rvTracks))
        // A track's menu offers play next and the favourite.
        page.requireView().findViewById<RecyclerView>(R.id.rvTracks).getChildAt(0).findViewById<View>(R.id.menu_btn).performClick()
        assertTrue(shownTexts(activity.findViewById(R.id.floating)).containsAll(listOf("Play Next", "Favourite")))
        activity.findViewById<ViewGroup>(R.id.floating).tapText("Favourite")
        settle()
        // Only the first row's menu was used, so the favourites hold exactly that track's key.
        assertEquals(setOf("adaAurora01"), activity.loadFavoriteKeys())
        assertTrue(page.requireView().findViewById<View>(R.id.btnPlay).isEnabled)
        assertTrue(page.requireView().findViewById<View>(R.id.btnShuffle).isEnabled)
    }

    @Test
    fun albumPlayStartsAtTheFirstTrackAndShuffleMixesThem() {
        val page = push(OnlineAlbumDetailFragment.create("MPREharbour", "Harbour Songs", "Ada Lark", null))
        waitFor(loaded(page))
        page.requireView().findViewById<View>(R.id.btnPlay).performClick()
        // Play queues the album's tracks in album order, starting at index 0.
        assertEquals(listOf("adaHarbour3", "adaLowTide4") to 0, queue(2))
        assertTrue(service.endedWorkaroundPlayer!!.playWhenReady)
        // Clearing the queue first means queue(2) can only pass once Shuffle has refilled it.
        // Without this, it would pass at once on Play's queue.
        service.endedWorkaroundPlayer!!.clearMediaItems()
        page.requireView().findViewById<View>(R.id.btnShuffle).performClick()
        val (shuffled, index) = queue(2)
        // Shuffle order is random, so the ids are compared as a set. Playback must still start at
        // index 0 of the shuffled queue.
        assertEquals(setOf("adaHarbour3", "adaLowTide4"), shuffled.toSet())
        assertEquals(0, index)
    }

    @Test
    fun blankIdOrFailedLoadStillReleasesThePage() {
        // One id is blank and the other is an id the server has no album for. Both must still end
        // with the progress bar gone, the title from the arguments kept, and Play and Shuffle
        // disabled.
        for (id in listOf("", "MPREmissing")) {
            val page = push(OnlineAlbumDetailFragment.create(id, "Kept", "", null))
            waitFor(loaded(page))
            assertTrue(page.isVisible)
            assertTrue(activity.fragmentSwitcherView.baseFragments[0].isHidden)
            assertEquals("Kept", text(page, R.id.tvAlbumTitle))
            assertFalse(page.requireView().findViewById<View>(R.id.btnPlay).isEnabled)
            assertFalse(page.requireView().findViewById<View>(R.id.btnShuffle).isEnabled)
        }
    }

    @Test
    fun descriptionSheetOpensOverTheAppAndClosesByButtonOrBack() {
        val sheet = AlbumDescriptionFragment().apply { arguments = bundleOf("title" to "Northern Lights", "description" to "Recorded by the sea.") }
        // showContainer puts the sheet over the whole app rather than onto a tab's stack.
        activity.showContainer(sheet)
        settle()
        assertEquals(listOf("Northern Lights", "Recorded by the sea."), shownTexts(sheet.requireView()))
        sheet.requireView().findViewById<View>(R.id.btn_close).performClick()
        settle()
        assertFalse(sheet.isAdded)

        val again = AlbumDescriptionFragment().apply { arguments = bundleOf("title" to "T") }
        // A plain page is pushed first so that something sits under the second sheet. Back must
        // then close only the sheet.
        val page = push(PageFragment())
        settle()
        activity.showContainer(again)
        settle()
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertFalse(again.isAdded)
        assertTrue("the page under the sheet stays", page.isVisible)
    }

    @Test
    fun artistPageShowsItsSectionsAndOpensAnAlbum() {
        val page = artistPage()
        assertEquals("Ada Lark", text(page, R.id.tvArtistName))
        assertEquals(listOf("Aurora", "Polar Night", "Harbour Bell"), rows(page, R.id.rvSongs))
        assertEquals(listOf("Northern Lights", "Harbour Songs"), rows(page, R.id.rvAlbums))
        assertEquals(listOf("Lantern"), rows(page, R.id.rvSingles))
        assertEquals("Northern Lights", text(page, R.id.tvLatestTitle))
        // The latest release's date is shown as a bare year.
        assertEquals("2019", text(page, R.id.tvLatestDate))
        assertTrue(page.requireView().findViewById<View>(R.id.btnPlay).isEnabled)

        // The second album row opens that album's page on top of the artist page.
        page.requireView().findViewById<RecyclerView>(R.id.rvAlbums).getChildAt(1).performClick()
        val album = top() as OnlineAlbumDetailFragment
        waitFor(loaded(album))
        assertEquals("Harbour Songs", text(album, R.id.tvAlbumTitle))
        assertEquals(listOf("Harbour Bell", "Low Tide"), rows(album, R.id.rvTracks))
    }

    @Test
    fun artistPlayFollowsEveryMorePageOnceElsePlaysTopSongs() {
        val page = artistPage()
        page.requireView().findViewById<View>(R.id.btnPlay).performClick()
        // The six ids include three beyond the three top songs listed on the page, one of them
        // with a different prefix. So Play queues more than the page's own song list.
        val all = listOf("adaAurora01", "adaPolar002", "adaHarbour3", "adaLowTide4", "adaLantern5", "brkSalt0006")
        assertEquals(all to 0, queue(6))
        service.endedWorkaroundPlayer!!.clearMediaItems()
        // A tapped top song plays the whole list from that song.
        page.requireView().findViewById<RecyclerView>(R.id.rvSongs).getChildAt(2).performClick()
        // The same six-item queue is used, but it starts at the tapped third row, index 2.
        assertEquals(all to 2, queue(6))
        service.endedWorkaroundPlayer!!.clearMediaItems()
        // This page loads while the server is up. The server is then closed before Play, so only
        // the three top songs already on the page can be queued, starting at index 0.
        val offline = artistPage()
        server.close()
        offline.requireView().findViewById<View>(R.id.btnPlay).performClick()
        assertEquals(listOf("adaAurora01", "adaPolar002", "adaHarbour3") to 0, queue(3))
    }

    @Test
    @Config(qualifiers = "h1000dp") // room for every row
    fun albumListFollowsMorePagesWithoutRepeatsAndFilters() {
        val artist = artistPage()
        // Tapping the albums header opens the full album list on top of the artist page.
        artist.requireView().findViewById<View>(R.id.albumsHeader).performClick()
        val albums = top() as OnlineArtistAlbumsFragment
        waitFor(loaded(albums))
        assertEquals("Albums", text(albums, R.id.navigation_title))
        // The albums section's more page is followed, without the single; the repeats of the section go.
        assertEquals(listOf("Northern Lights", "Harbour Songs"), rows(albums, R.id.rv))
        // The filter matches lower-case "harb" against "Harbour Songs", so matching ignores case.
        albums.requireView().findViewById<EditText>(R.id.search_input).setText("harb")
        settle()
        assertEquals(listOf("Harbour Songs"), rows(albums, R.id.rv))

        // The "artist_mode" value "singles" switches the list to the singles section and changes
        // its title.
        val singles = push(OnlineArtistAlbumsFragment().apply {
            arguments = bundleOf("artist_id" to "UCadalark", "artist_name" to "Ada Lark", "artist_mode" to "singles")
        })
        waitFor(loaded(singles))
        assertEquals("Singles & EPs", text(singles, R.id.navigation_title))
        assertEquals(listOf("Lantern"), rows(singles, R.id.rv))
    }

    @Test
    fun returnButtonsCloseEachPage() {
        val artist = artistPage()
        artist.requireView().findViewById<View>(R.id.albumsHeader).performClick()
        val albums = top().also { waitFor(loaded(it)) }
        val album = push(OnlineAlbumDetailFragment.create("MPREharbour", "Harbour Songs", "Ada Lark", null))
        waitFor(loaded(album))
        // Each page is paired with the page that must reappear when it closes, working from the
        // top down. The last pair's page below is the library base page.
        for ((page, under) in listOf(album to albums, albums to artist, artist to activity.fragmentSwitcherView.baseFragments[0])) {
            page.requireView().findViewById<View>(R.id.navigation_return).performClick()
            settle()
            assertFalse(page.isAdded)
            assertTrue(under.isVisible)
        }
    }
}
