/*
 * Drives SearchFragment, reached through the library page's search button, against a local
 * CatalogueServer for online results and MediaStoreStandIn for the device library. The tests cover
 * the library tab's filtering, category filters, playback and page opening; delayed online
 * suggestions; the detailed online results; and both recent-search lists with their clear button.
 * Pages opened from search land on sub-stack 1, which belongs to the search base page. Each test
 * starts with search already visible, and stop tears down the service before the server.
 */
package uk.quaritec.accord.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import catalogue.CatalogueServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.MediaStoreStandIn
import uk.quaritec.accord.bindPlaybackService
import uk.quaritec.accord.destroyPlaybackService
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.adapters.LibrarySearchAdapter
import uk.quaritec.accord.ui.fragments.SearchFragment
import uk.quaritec.accord.ui.fragments.browse.AlbumDetailFragment
import uk.quaritec.accord.ui.fragments.browse.OnlineAlbumDetailFragment
import uk.quaritec.accord.ui.fragments.browse.OnlineArtistDetailFragment
import uk.quaritec.accord.ui.search.RecentSearchEntry
import uk.quaritec.accord.ui.search.RecentSearchType

// A tall screen, so that every result row is laid out.
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private lateinit var server: CatalogueServer
    private lateinit var activity: MainActivity
    private lateinit var search: SearchFragment
    /**
     * Sub-stack 1 sits above base page 1, the search page, so pages opened from search are pushed
     * here.
     */
    private val stack get() = activity.fragmentSwitcherView.subFragmentStack[1]

    @Before
    fun start() {
        // The provider is registered under the "media" authority before the activity is built, so
        // the library loads read from it.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        server = CatalogueServer().start()
        server.pointAt(RuntimeEnvironment.getApplication())
        bindPlaybackService()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        // Search is reached from the library page, as a user does.
        activity.findViewById<View>(R.id.library_search).performClick()
        settle()
        search = activity.fragmentSwitcherView.baseFragments[1] as SearchFragment
        assertEquals(1, activity.fragmentSwitcherView.currentBaseFragment)
        assertTrue(search.isVisible)
    }

    @After
    fun stop() {
        destroyPlaybackService()
        server.close()
    }

    private fun view(id: Int): View = search.requireView().findViewById(id)
    private fun type(id: Int, text: String) = (view(id) as EditText).setText(text)
    /**
     * Reads only attached rows, which is why the class asks for a tall screen.
     */
    private fun titles(id: Int) = (view(id) as RecyclerView).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
    }
    /**
     * Clicks the first attached row whose title matches exactly. first throws if no row has that
     * title, failing the test.
     */
    private fun tapRow(id: Int, title: String) = (view(id) as RecyclerView).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.title).text == title }.performClick()
    }
    /**
     * The suggestion and recent-search lists are plain view groups, so each child's
     * suggestion_text is read directly.
     */
    private fun texts(id: Int) = (view(id) as ViewGroup).let { g -> (0 until g.childCount).map { g.getChildAt(it).findViewById<TextView>(R.id.suggestion_text).text.toString() } }

    @Test
    fun libraryTabFiltersByQueryAndCategoryOpensPagesAndPlaysResults() {
        // With a blank query the library flows refilter nothing, so the tab is chosen once they have arrived.
        waitFor { listOf(search.librarySongs, search.libraryAlbums, search.libraryArtists, search.libraryPlaylists).all { it.isNotEmpty() } }
        view(R.id.tab_library).performClick()
        settle()
        // The tab indicator is moved by translationX to the library tab's left edge.
        assertEquals(view(R.id.tab_library).left.toFloat(), view(R.id.tab_indicator).translationX)
        // A blank query shows the whole library.
        waitFor { search.librarySongs.isNotEmpty() && titles(R.id.library_results).isNotEmpty() }
        // Maps each adapter item back to the object it wraps. The last arm is a hard cast, so any
        // fifth kind of item would throw here.
        val all = search.librarySearchAdapter.items.map { (it as? LibrarySearchAdapter.Item.Song)?.mediaItem ?: (it as? LibrarySearchAdapter.Item.AlbumItem)?.album
            ?: (it as? LibrarySearchAdapter.Item.PlaylistItem)?.playlist ?: (it as LibrarySearchAdapter.Item.ArtistItem).artist }
        // Artists with a null title are left out of the expected set, so the check does not
        // require them to appear.
        assertTrue(all.containsAll(search.librarySongs + search.libraryAlbums + search.libraryPlaylists + search.libraryArtists.filter { it.title != null }))
        // Matching ignores case.
        type(R.id.search_input, "LIGHTS")
        // "LIGHTS" in upper case matches both titles containing "Lights", and "Overpass" is
        // dropped.
        waitFor { titles(R.id.library_results).containsAll(listOf("Neon Lights", "Harbour Lights")) }
        assertTrue("Overpass" !in titles(R.id.library_results))
        view(R.id.filter_songs).performClick()
        waitFor { "Neon Lights" in titles(R.id.library_results) && search.librarySearchAdapter.items.all { it is LibrarySearchAdapter.Item.Song } }
        // Tapping a song plays through the activity's player, so the test waits until that
        // controller exists.
        waitFor { activity.player != null }
        tapRow(R.id.library_results, "Neon Lights")
        // The result songs are the queue; the 0.3 s samples play in real time, so the controller is read at once.
        assertEquals(search.librarySearchAdapter.itemCount, activity.player!!.mediaItemCount)
        assertEquals("Neon Lights", activity.player!!.currentMediaItem!!.mediaMetadata.title.toString())
        settle()
        view(R.id.filter_albums).performClick()
        waitFor { titles(R.id.library_results) == listOf("Harbour Lights") }
        tapRow(R.id.library_results, "Harbour Lights")
        settle()
        assertTrue(stack.last() is AlbumDetailFragment)
        activity.fragmentSwitcherView.popCurrentFragment()
        settle()
        // Both opened items are listed as the library tab's recent searches, newest first; tapping one opens it again.
        assertEquals(listOf("Harbour Lights", "Neon Lights"), texts(R.id.recently_searched_library))
        (view(R.id.recently_searched_library) as ViewGroup).getChildAt(0).performClick()
        settle()
        assertTrue(stack.last() is AlbumDetailFragment)
        activity.fragmentSwitcherView.popCurrentFragment()
        settle()
        // The page's Library button returns to the library.
        view(R.id.search_library).performClick()
        settle()
        assertEquals(0, activity.fragmentSwitcherView.currentBaseFragment)
        assertTrue(activity.fragmentSwitcherView.baseFragments[0].isVisible)
    }

    @Test
    fun onlineSuggestionsShowAfterAPauseWithoutStaleQueriesOrNonAtvVideos() {
        type(R.id.search_input, "ada")
        // Only 50 ms pass before the query changes, so "ada" never gets its pause. Its suggestions
        // must not appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        type(R.id.search_input, "low tide")
        // The only match of "low tide" is a music video that is not ATV, so no item is recommended.
        waitFor { texts(R.id.suggested_query_items).isNotEmpty() }
        // A real-time sleep then settle gives any late response for the earlier query time to
        // arrive. The check that follows confirms it did not replace the list for "low tide".
        Thread.sleep(300)
        settle()
        assertEquals(listOf("low tide"), texts(R.id.suggested_query_items))
        assertEquals(0, search.suggestedSearchAdapter.itemCount)
        type(R.id.search_input, "ada")
        // Three query suggestions and three recommended items are expected for "ada".
        waitFor { texts(R.id.suggested_query_items).size == 3 && search.suggestedSearchAdapter.itemCount == 3 }
        assertEquals(listOf("ada lark", "northern lights", "harbour songs"), texts(R.id.suggested_query_items))
        // Tapping a suggestion searches it.
        (view(R.id.suggested_query_items) as ViewGroup).getChildAt(1).performClick()
        waitFor { titles(R.id.detailed_results).isNotEmpty() }
        assertEquals(View.VISIBLE, view(R.id.detailed_results_container).visibility)
        assertEquals("northern lights", (view(R.id.search_input_detail) as EditText).text.toString())
        assertEquals("Northern Lights", titles(R.id.detailed_results).first())
    }

    @Test
    fun detailedResultsFilterAndOpenOnlinePagesAndRecentSearchesReopenAndClear() {
        search.openDetailedResults("ada")
        settle()
        // The detailed search takes the focus after its delay; Cancel leaves search mode.
        assertTrue(view(R.id.search_input_detail).hasFocus())
        view(R.id.search_cancel).performClick()
        settle()
        assertEquals(View.GONE, view(R.id.detailed_results_container).visibility)
        // Detailed results are reopened after Cancel, then filtered to artists only.
        search.openDetailedResults("ada")
        view(R.id.filter_artists).performClick()
        waitFor { titles(R.id.detailed_results) == listOf("Ada Lark") }
        tapRow(R.id.detailed_results, "Ada Lark")
        settle()
        assertTrue(stack.last() is OnlineArtistDetailFragment)
        activity.fragmentSwitcherView.popCurrentFragment()
        settle()
        view(R.id.filter_albums).performClick()
        waitFor { titles(R.id.detailed_results) == listOf("Northern Lights", "Harbour Songs", "Lantern") }
        tapRow(R.id.detailed_results, "Lantern")
        settle()
        assertTrue(stack.last() is OnlineAlbumDetailFragment)
        activity.fragmentSwitcherView.popCurrentFragment()
        settle()
        // The two opened items are listed newest first: the album opened last comes before the
        // artist.
        assertEquals(listOf("Lantern", "Ada Lark"), texts(R.id.recently_searched_online))
        // The online list is saved in the "recent_searches" preferences under the "online" key.
        assertTrue(activity.getSharedPreferences("recent_searches", 0).getString("online", "")!!.contains("Ada Lark"))
        (view(R.id.recently_searched_online) as ViewGroup).getChildAt(1).performClick()
        settle()
        assertEquals("Ada Lark", stack.last().requireArguments().getString("artist_name"))
        activity.fragmentSwitcherView.popCurrentFragment()
        settle()
        // Clearing empties the online list only.
        search.recentSearchStoreLibrary.add(RecentSearchEntry("1", "Kept", RecentSearchType.ALBUM, null, null))
        view(R.id.recent_clear).performClick()
        settle()
        assertTrue(search.recentSearchStoreOnline.isEmpty)
        assertEquals(0, (view(R.id.recently_searched_online) as ViewGroup).childCount)
        // Once the online list is empty, its whole container is hidden.
        assertEquals(View.GONE, view(R.id.recent_search_container).visibility)
        assertEquals(1, search.recentSearchStoreLibrary.entries.size)
    }
}
