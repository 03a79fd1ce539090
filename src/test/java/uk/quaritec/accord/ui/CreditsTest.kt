/*
 * Tests the credits page and SpotifyCreditsClient against a local CreditsServer, whose request
 * count shows when the backend was asked. Each test gets a fresh backend and activity from the
 * field initialisers, with the playback service bound before MainActivity is built. Pages open in
 * the activity's container, and open waits until the loading indicator is gone before anything is
 * read. Assertions compare the shown texts, in view order, and check whether the cover is the
 * plain default. The last test reaches the page the way a user does, through an album's song menu.
 */
package uk.quaritec.accord.ui

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.graphics.drawable.toBitmap
import androidx.core.os.bundleOf
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.recyclerview.widget.RecyclerView
import catalogue.CatalogueServer
import catalogue.CreditsServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import standin.MediaStoreStandIn
import uk.quaritec.accord.bindPlaybackService
import uk.quaritec.accord.logic.credits.CreditSection
import uk.quaritec.accord.logic.credits.CreditsFetchResult
import uk.quaritec.accord.logic.credits.SpotifyCreditsClient
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.fragments.browse.AlbumDetailFragment
import uk.quaritec.accord.ui.fragments.browse.ViewCreditsFragment
import uk.quaritec.accord.ui.fragments.getDefaultSharedPreferences

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // coil decodes covers with ImageDecoder
class CreditsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test starts its own server, and tearDown
     * closes it.
     */
    private val backend = CreditsServer().start().also { it.pointAt(app) }
    /**
     * The service is bound before the activity is built so that the activity's player connects to
     * it; settle lets that connection and the first layout run.
     */
    private val activity = bindPlaybackService().let { Robolectric.buildActivity(MainActivity::class.java).setup().get() }.also { settle() }

    @After
    fun tearDown() = backend.close()

    private fun song(title: String? = null, artist: String? = null, album: String? = null, year: Int? = null, artwork: Uri? = null) =
        MediaItem.Builder().setMediaMetadata(MediaMetadata.Builder().setTitle(title).setArtist(artist)
            .setAlbumTitle(album).setRecordingYear(year).setArtworkUri(artwork).build()).build()

    /** Opens the page for [item], or with [opener], and waits until it has stopped loading. */
    private fun open(item: MediaItem? = null, opener: () -> Unit = { ViewCreditsFragment.open(activity, item!!) }): View {
        opener()
        settle()
        val page = activity.supportFragmentManager.findFragmentById(R.id.container)!!.requireView()
        // Uses poll rather than settle because the credits load on other threads; it fails after
        // about 6 s of looper time if loading never ends.
        poll { !page.findViewById<View>(R.id.credits_loading).isShown }
        return page
    }

    private fun View.text(id: Int) = shownTexts(findViewById(id))
    /** The default cover is plain grey; the sample cover is not. */
    private fun View.isDefaultCover() =
        findViewById<ImageView>(R.id.credits_cover).drawable.toBitmap().let { it.getPixel(it.width / 2, it.height / 2) } == 0xFFB0B0B8.toInt()

    @Test
    fun pageShowsTheTracksCreditsFromTheBackend() {
        val cover = Uri.fromFile(File("stubs/music/Night Drive/cover.png").absoluteFile)
        val page = open(song("Aurora", "Ada Lark", "Northern Lights", 2019, cover))
        assertEquals(listOf("Aurora"), page.text(R.id.credits_title))
        // Artist, album and year are joined with " - ".
        assertEquals(listOf("Ada Lark - Northern Lights - 2019"), page.text(R.id.credits_subtitle))
        // Each header is upper-cased and followed by its names.
        assertEquals(listOf("WRITTEN BY", "Ada Lark", "PRODUCED BY", "Brook Vale"), page.text(R.id.credits_container))
        val image = page.findViewById<ImageView>(R.id.credits_cover)
        poll { image.drawable != null }
        assertFalse(page.isDefaultCover())
        assertEquals(1, backend.requests)
    }

    @Test
    fun withNothingToAskTheEmptyMessageShowsAndNothingIsAsked() {
        // With no title, artist or album and a year of 0 there is nothing to search for, so the
        // page shows its empty message without a request.
        val page = open(song(year = 0))
        assertEquals(listOf("Unknown Song"), page.text(R.id.credits_title))
        assertFalse(page.findViewById<View>(R.id.credits_subtitle).isShown)
        assertTrue(page.isDefaultCover())
        assertEquals(listOf(app.getString(R.string.credits_empty)), page.text(R.id.credits_empty))
        assertEquals(0, backend.requests)
    }

    @Test
    fun backendFailureOrBadAnswerShowsTheError() {
        backend.close()
        val page = open(song("Far Away", "Coral Ninefold", "Coral Ninefold", 0))
        // Artist and album are the same and year 0 is left out, so the subtitle shows the name
        // only once.
        assertEquals(listOf("Coral Ninefold"), page.text(R.id.credits_subtitle))
        assertEquals(listOf(app.getString(R.string.credits_error)), page.text(R.id.credits_empty))
        // The catalogue's cover images are a backend that answers, but not with credits.
        CatalogueServer().start().use { catalogue ->
            app.getDefaultSharedPreferences().edit()
                .putString(SpotifyCreditsClient.BASE_URL_KEY, catalogue.address + "thumbnail/").commit()
            // The first page is closed before the second opens, so open finds the new page in the
            // container.
            activity.popContainerOrRemove()
            val again = open(song("Far Away", "Coral Ninefold"))
            assertEquals(listOf(app.getString(R.string.credits_error)), again.text(R.id.credits_empty))
        }
    }

    @Test
    fun clientCachesTrimmedQueriesWithSectionsAndDropsBlankNames() = runBlocking {
        val credits = CreditsFetchResult.Success(listOf(CreditSection("Written by", listOf("Brook Vale"))))
        // The query is trimmed before the cache lookup, so the next call is served without a
        // request.
        assertEquals(credits, SpotifyCreditsClient.fetchCredits("  Undercurrent Brook Vale "))
        assertEquals(credits, SpotifyCreditsClient.fetchCredits("Undercurrent Brook Vale"))
        assertEquals(1, backend.requests)
        repeat(2) { assertEquals(CreditsFetchResult.Success(emptyList()), SpotifyCreditsClient.fetchCredits("Unheard Song")) }
        // Empty results are not cached: each "Unheard Song" call asks again, for 3 requests in
        // all.
        assertEquals(3, backend.requests)
    }

    @Test
    fun songMenuOpensThePageAndCancelOrBackClosesIt() {
        // Registers MediaStoreStandIn under the "media" authority so that the album page has songs
        // to list.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        val album = AlbumDetailFragment().apply { arguments = bundleOf("album_title" to "Night Drive", "album_artist" to "Ana Ruiz") }
        activity.fragmentSwitcherView.addFragmentToCurrentStack(album)
        settle()
        val list = album.requireView().findViewById<RecyclerView>(R.id.list)
        poll { list.childCount > 0 }
        // Taps the first row's menu button, then the "View Credits" entry in the floating menu;
        // single() fails if there is none or more than one.
        fun openFromMenu() = open {
            list.getChildAt(0).findViewById<View>(R.id.menu_btn).performClick()
            val items = ArrayList<View>()
            activity.findViewById<View>(R.id.floating).findViewsWithText(items, "View Credits", View.FIND_VIEWS_WITH_TEXT)
            items.single().performClick()
        }
        val container = activity.findViewById<ViewGroup>(R.id.container)
        openFromMenu().findViewById<View>(R.id.btn_cancel).performClick()
        settle()
        assertEquals(0, container.childCount)
        assertEquals(listOf("Neon Lights"), openFromMenu().text(R.id.credits_title))
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertEquals(0, container.childCount)
        // After back, the album list is shown again under the closed page.
        assertTrue(list.isShown)
    }
}
