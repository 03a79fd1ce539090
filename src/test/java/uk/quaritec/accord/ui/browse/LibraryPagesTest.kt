/*
 * Drives MainActivity's library pages against the MediaStoreStandIn provider. It covers opening
 * each section and returning from it; the playlists, artists, albums and songs pages with their
 * rows, filters and detail pages; the song menu's queue and favourite actions; and the
 * delete-playlist dialog. setUp registers the provider, binds PlaybackService and builds the
 * activity before every test, and tearDown destroys the service. Pages are reached by tapping
 * rows, and top names the page on top of the first sub-fragment stack, which the helpers read
 * after each tap. Playback checks read the service's player through queue().
 */
package uk.quaritec.accord.ui.browse

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.MediaStoreStandIn
import uk.dalletec.innertube.loadFavoriteKeys
import uk.dalletec.innertube.saveFavoriteKeys
import uk.quaritec.accord.bindPlaybackService
import uk.quaritec.accord.destroyPlaybackService
import uk.quaritec.accord.logic.services.PlaybackService
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.MainActivity
import uk.quaritec.accord.ui.adapters.LibrarySearchAdapter
import uk.quaritec.accord.ui.adapters.browse.ArtistItem
import uk.quaritec.accord.ui.adapters.browse.PlaylistAdapter.PlaylistRow
import uk.quaritec.accord.ui.adapters.browse.submitFromSongs
import uk.quaritec.accord.ui.fragments.browse.*
import uk.quaritec.accord.ui.settle
import uk.quaritec.accord.ui.shownTexts
import uk.quaritec.accord.ui.tapText
import uk.quaritec.accord.ui.waitFor

@RunWith(RobolectricTestRunner::class)
class LibraryPagesTest {
    private lateinit var activity: MainActivity
    private lateinit var service: PlaybackService
    /**
     * Null when no page sits above the home, which is how a return to the home is detected.
     */
    private val top get() = activity.fragmentSwitcherView.subFragmentStack[0].lastOrNull()

    @After
    fun tearDown() = destroyPlaybackService()

    @Before
    fun setUp() {
        // Registered before the service and the activity start, so both read their library from
        // this provider.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        service = bindPlaybackService()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
    }

    /**
     * Counts only the RecyclerView's attached children, not every adapter item; a missing page or
     * view gives an empty list.
     */
    private fun rows(page: Fragment? = top) =
        page?.view?.findViewById<RecyclerView>(R.id.list)?.let { l -> (0 until l.childCount).map { l.getChildAt(it) } }.orEmpty()
    private fun titles(page: Fragment? = top) = rows(page).map { it.findViewById<TextView>(R.id.title).text.toString() }

    private fun open(section: String, firstTitle: String): Fragment {
        activity.findViewById<ViewGroup>(R.id.library_list).tapText(section)
        // Waits for both the page's view and its first row, so callers can read the rows straight
        // away.
        waitFor { top?.view != null && titles().firstOrNull() == firstTitle }
        return top!!
    }

    /**
     * A null firstTitle waits for a page that has no rows, such as an empty playlist.
     */
    private fun tapRow(title: String, firstTitle: String?) {
        rows().first { it.findViewById<TextView>(R.id.title).text == title }.performClick()
        waitFor { top?.view != null && titles().firstOrNull() == firstTitle }
    }

    @Test
    fun eachSectionPageOpensFromTheHomeAndItsReturnButtonGoesBack() {
        for ((section, page) in listOf("Playlists" to PlaylistsFragment::class, "Artists" to ArtistsFragment::class,
            "Albums" to AlbumsFragment::class, "Songs" to SongFragment::class)) {
            activity.findViewById<ViewGroup>(R.id.library_list).tapText(section)
            settle()
            // Each section opens its own fragment class, and that page is titled with the
            // section's name.
            assertEquals(page, top!!::class)
            assertEquals(section, top!!.requireView().findViewById<TextView>(R.id.navigation_title).text)
            top!!.requireView().findViewById<View>(R.id.navigation_return).performClick()
            settle()
            assertEquals(null, top)
            assertTrue(activity.fragmentSwitcherView.baseFragments[0].isVisible)
        }
    }

    @Test
    fun playlistRowsShowTitleCoverAndMarkerAndFilterByPrefix() {
        // Custom covers are stored by playlist name in the playlist_covers preferences and
        // committed before the page opens, so the first load reads them.
        activity.getSharedPreferences("playlist_covers", 0).edit().putString("Road Trip", "file:///cover.png").commit()
        activity.saveFavoriteKeys(setOf("Road Trip"))
        val page = open("Playlists", "Favourite Songs") as PlaylistsFragment
        waitFor { titles().size == 3 }
        assertEquals(listOf("Favourite Songs", "Recently Added", "Road Trip"), titles())
        val items = page.adapter.items.map { it as PlaylistRow }
        // Custom cover, else the first song's artwork, else none (the default cover shows).
        assertEquals(listOf(null, items[1].songs.first().mediaMetadata.artworkUri, android.net.Uri.parse("file:///cover.png")),
            items.map { it.artworkUri })
        // Only Road Trip, saved as a favourite key, shows its marker; the other rows keep the
        // marker's space because it is INVISIBLE, not GONE.
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE, View.VISIBLE), rows().map { it.findViewById<View>(R.id.favorite_marker).visibility })
        // The last row hides its divider.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), rows().map { it.findViewById<View>(R.id.divider).visibility })

        // A quick second query refilters from what the first one left, so the list is told of each row once.
        var told = page.adapter.itemCount
        // told starts at the 3 rows and moves with each insertion or removal the adapter reports.
        page.adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(start: Int, count: Int) { told += count }
            override fun onItemRangeRemoved(start: Int, count: Int) { told -= count }
        })
        // Matching is by prefix and ignores case and surrounding spaces: "r" keeps both Recently
        // Added and Road Trip, while " re " keeps only Recently Added.
        page.adapter.setQuery("r")
        page.adapter.setQuery(" re ")
        waitFor { titles() == listOf("Recently Added") }
        assertEquals(listOf("Recently Added"), titles())
        // Going from 3 rows to 1 means exactly two removals, so each removed row was reported only
        // once.
        assertEquals(1, told)
        page.adapter.setQuery("")
        waitFor { titles().size == 3 }
        tapRow("Road Trip", "Overpass")
        assertEquals(PlaylistDetailFragment::class, top!!::class)
        assertEquals(listOf("Overpass", "Tide"), titles())
    }

    @Test
    fun artistsAreGroupedTrimmedSortedAndFilteredAndOpenTheirPage() {
        val page = open("Artists", "(Unknown Artist)") as ArtistsFragment
        waitFor { titles().size == 4 }
        // The unknown-artist group sorts first, then the named artists alphabetically.
        assertEquals(listOf("(Unknown Artist)", "Ana Ruiz", "Mo Baptiste", "The Keels"), titles())
        tapRow("Ana Ruiz", "Neon Lights")
        assertEquals(ArtistDetailFragment::class, top!!::class)
        assertEquals(listOf("Neon Lights", "Overpass"), titles())
        top!!.requireView().findViewById<View>(R.id.navigation_return).performClick()
        settle()

        fun song(artist: String?) = MediaItem.Builder().setMediaId("x$artist")
            .setMediaMetadata(MediaMetadata.Builder().setArtist(artist).build()).build()
        val adapter: LibrarySearchAdapter = page.adapter
        page.viewLifecycleOwner.lifecycleScope.launch {
            // Names are trimmed before grouping, and blank or null artists share one group. "  zed
            // " and "zed" make zed with 2 tracks, "" and null make (Unknown Artist) with 2, and
            // Alpha has 1.
            submitFromSongs(listOf(song("  zed "), song(""), song("Alpha"), song(null), song("zed")), adapter)
        }
        waitFor { titles().size == 3 }
        assertEquals(listOf("(Unknown Artist)", "Alpha", "zed"), titles())
        assertEquals(listOf(2, 1, 2), adapter.items.map { (it as ArtistItem).tracks.size })
        // The artist filter also ignores case, so "Z" matches zed.
        adapter.setQuery("Z")
        waitFor { titles().size == 1 }
        assertEquals(listOf("zed"), titles())
    }

    @Test
    fun albumsOpenTheirPageWithTheirTracks() {
        open("Albums", "Harbour Lights")
        assertEquals(listOf("Harbour Lights", "Night Drive"), titles())
        tapRow("Night Drive", "Neon Lights")
        assertEquals(AlbumDetailFragment::class, top!!::class)
        assertEquals(listOf("Neon Lights", "Overpass"), titles())
        // Album pages show each track's number.
        assertEquals(listOf("1", "2"), rows().map { it.findViewById<TextView>(R.id.track_number).text.toString() })
        rows()[1].performClick()
        // The samples last 0.3 s and play in real time, so the chosen index is read from the controller at once.
        assertEquals(1, activity.player!!.currentMediaItemIndex)
        // Idling the main looper lets the queue reach the service's player before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Neon Lights", "Overpass"), queue().first)
    }

    /**
     * Pairs the titles in the service player's queue with its current index.
     */
    private fun queue() = service.endedWorkaroundPlayer!!.let { p ->
        List(p.mediaItemCount) { p.getMediaItemAt(it).mediaMetadata.title.toString() } to p.currentMediaItemIndex
    }

    @Test
    fun songsPagePlaysTheListFromTheTappedSongAndItsMenuQueues() {
        open("Songs", "Lantern")
        val all = listOf("Lantern", "Neon Lights", "Overpass", "Sketch", "Tide")
        assertEquals(all, titles())
        rows()[2].performClick()
        // Tapping the third row plays the whole list, starting at Overpass.
        assertEquals(2, activity.player!!.currentMediaItemIndex)
        assertTrue(activity.player!!.playWhenReady)
        // The samples last 0.3 s and play in real time: a paused queue keeps the current item for the menu below.
        activity.player!!.pause()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(all to 2, queue())
        rows()[4].findViewById<View>(R.id.menu_btn).performClick()
        // Play Next inserts Tide after the current Overpass, and Add to Queue appends Lantern.
        // Both songs therefore appear twice: Tide at index 3 and again at 5, Lantern at 0 and at
        // the end.
        activity.findViewById<ViewGroup>(R.id.floating).tapText("Play Next")
        rows()[0].findViewById<View>(R.id.menu_btn).performClick()
        activity.findViewById<ViewGroup>(R.id.floating).tapText("Add to Queue")
        settle()
        assertEquals(listOf("Lantern", "Neon Lights", "Overpass", "Tide", "Sketch", "Tide", "Lantern"), queue().first)
    }

    // The player's bar is the floating panel's first child; the menu stands above it.
    private fun menuTexts() = activity.findViewById<ViewGroup>(R.id.floating).let { panel ->
        (1 until panel.childCount).flatMap { shownTexts(panel.getChildAt(it)) }
    }

    @Test
    fun songMenuFavouritesAndRemovesFromThePlaylistAfterAConfirm() {
        open("Playlists", "Favourite Songs")
        waitFor { titles().size == 3 }
        tapRow("Road Trip", "Overpass")
        val overpass = rows()[0]
        overpass.findViewById<View>(R.id.menu_btn).performClick()
        // A user playlist's menu lists Remove from Playlist as its last entry.
        assertEquals(listOf("Play Next", "Add to Queue", "Add to a Playlist…", "Favourite", "View Credits", "Remove from Playlist"), menuTexts())
        activity.findViewById<ViewGroup>(R.id.floating).tapText("Favourite")
        // Favourite stores one key; the next menu then offers Undo Favourite, which clears it.
        assertTrue(activity.loadFavoriteKeys().size == 1)
        overpass.findViewById<View>(R.id.menu_btn).performClick()
        activity.findViewById<ViewGroup>(R.id.floating).tapText("Undo Favourite")
        assertTrue(activity.loadFavoriteKeys().isEmpty())

        overpass.findViewById<View>(R.id.menu_btn).performClick()
        activity.findViewById<ViewGroup>(R.id.floating).tapText("Remove from Playlist")
        // Choosing removal closes the menu, and the song is removed only after the dialog's
        // positive button.
        assertEquals(emptyList<String>(), menuTexts())
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { titles() == listOf("Tide") }
        assertEquals(listOf("Tide"), titles())

        // The favourites playlist offers no removal.
        activity.saveFavoriteKeys(setOf((top as PlaylistDetailFragment).playlistSongs[0].mediaId))
        top!!.requireView().findViewById<View>(R.id.navigation_return).performClick()
        settle()
        // Tide has just been saved as a favourite, so it is the favourites page's only row.
        tapRow("Favourite Songs", "Tide")
        rows()[0].findViewById<View>(R.id.menu_btn).performClick()
        assertEquals(listOf("Play Next", "Add to Queue", "Add to a Playlist…", "Undo Favourite", "View Credits"), menuTexts())
    }

    @Test
    fun deleteDialogConfirmsOnceAndCancelOrOutsideDismisses() {
        var confirmed = 0
        // Three passes, each closing the dialog a different way, where 0 means a tap on the
        // dialog's root outside its buttons. Each pass then taps Delete again. The dialog must
        // already be gone, so only the first pass's own Delete counts, and confirmed ends at 1.
        for (tap in listOf(R.id.btnDelete, R.id.btnCancel, 0)) {
            val dialog = DeletePlaylistFragment().apply { onConfirm = { confirmed++ } }
            activity.showContainer(dialog)
            settle()
            val root = dialog.requireView()
            (if (tap == 0) root else root.findViewById<View>(tap)).performClick()
            root.findViewById<View>(R.id.btnDelete).performClick()
            settle()
            assertFalse(dialog.isAdded)
        }
        assertEquals(1, confirmed)
    }

    @Test
    fun playlistPageMenuDeletesThePlaylist() {
        open("Playlists", "Favourite Songs")
        waitFor { titles().size == 3 }
        // Favourite Songs has no songs here, so no first title is awaited, and its page hides the
        // page action.
        tapRow("Favourite Songs", null)
        assertEquals(View.GONE, top!!.requireView().findViewById<View>(R.id.page_action).visibility)
        top!!.requireView().findViewById<View>(R.id.navigation_return).performClick()
        waitFor { top is PlaylistsFragment && titles().size == 3 }
        tapRow("Road Trip", "Overpass")
        // Road Trip's page action opens the delete dialog; confirming it takes the playlist off
        // the list.
        top!!.requireView().findViewById<View>(R.id.page_action).performClick()
        settle()
        activity.findViewById<View>(R.id.btnDelete).performClick()
        waitFor { top is PlaylistsFragment && titles().size == 2 }
        assertEquals(listOf("Favourite Songs", "Recently Added"), titles())
    }
}
