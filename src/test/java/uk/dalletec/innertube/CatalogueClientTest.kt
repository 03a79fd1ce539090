/*
 * Runs the catalogue client against a local CatalogueServer under Robolectric. Each test gets a
 * fresh server that is pointed at the application before it runs and closed afterwards. The tests
 * cover suggestions, top and filtered search, album and artist pages, continuation paging, stream
 * addresses, playback error codes, conversion of a song to a media item, and the signed-in cookie
 * headers. Tests that change the shared YouTube singleton's HTTP client, cookie or visitor fields
 * restore them in finally blocks, so later tests see the defaults.
 */
package uk.dalletec.innertube

import android.net.Uri
import androidx.media3.common.PlaybackException
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import catalogue.CatalogueServer
import uk.dalletec.innertube.models.AlbumItem
import uk.dalletec.innertube.models.ArtistItem
import uk.dalletec.innertube.models.SongItem
import uk.dalletec.innertube.utils.parseCookieString
import uk.quaritec.accord.logic.player.LrcUtils
import uk.quaritec.accord.logic.player.YTPlayerUtils
import uk.quaritec.accord.logic.player.toMediaItem
import uk.quaritec.accord.ui.fragments.browse.fetchAlbumOrNull
import uk.quaritec.accord.ui.fragments.browse.fetchArtistOrNull
import uk.quaritec.accord.ui.fragments.browse.fetchPlaybackResponse
import uk.quaritec.accord.ui.fragments.getDefaultSharedPreferences

@RunWith(RobolectricTestRunner::class)
class CatalogueClientTest {
    private lateinit var server: CatalogueServer

    @Before
    fun start() {
        // Checked before pointAt, so it sees the client's default base URL rather than the test
        // server's.
        assertEquals(InnerTube.DEFAULT_BASE_URL, YouTube.innerTube.baseUrl)
        server = CatalogueServer().start()
        server.pointAt(RuntimeEnvironment.getApplication())
    }

    @After
    fun stop() = server.close()

    /**
     * Each item is cast to YTItem; anything else fails the test with a ClassCastException.
     */
    private fun titles(items: List<Any>) = items.map { (it as uk.dalletec.innertube.models.YTItem).title }

    @Test
    fun suggestionsAndRecommendedItems() = runBlocking {
        val suggestions = YouTube.searchSuggestions("lark").getOrThrow()
        assertEquals(listOf("ada lark"), suggestions.queries.take(1))
        assertEquals(listOf("Ada Lark", "Northern Lights", "Harbour Songs"), titles(suggestions.recommendedItems))
        assertTrue(suggestions.recommendedItems[0] is ArtistItem)
    }

    @Test
    fun topResultsAndFilteredSearch() = runBlocking {
        val summaries = YouTube.searchSummary("aurora").getOrThrow().summaries.map { it as uk.dalletec.innertube.pages.SearchSummary }
        assertEquals(listOf("Top result", "Songs"), summaries.map { it.title })
        assertEquals(listOf("Aurora", "Echo of Aurora"), titles(summaries[1].items))
        val albums = YouTube.search("ada", YouTube.SearchFilter.ALBUMS).getOrThrow().items
        assertEquals(listOf("Northern Lights", "Harbour Songs", "Lantern"), titles(albums))
        assertEquals(2019, (albums[0] as AlbumItem).year)
        // A query with no match yields an empty list, not a failed Result.
        assertTrue(YouTube.search("zzz", YouTube.SearchFilter.SONGS).getOrThrow().items.isEmpty())
    }

    @Test
    fun albumPageWithSongs() = runBlocking {
        val page = fetchAlbumOrNull("MPREharbour")!!
        assertEquals("Harbour Songs", page.album.title)
        assertEquals("Ada Lark", page.album.artists!!.single().name)
        assertEquals(listOf("Harbour Bell", "Low Tide"), page.songs.map { it.title })
        assertEquals("MUSIC_VIDEO_TYPE_OMV", page.songs[1].musicVideoType)
        // With withSongs set to false, the page comes back without songs.
        assertTrue(YouTube.album("MPREharbour", withSongs = false).getOrThrow().songs.isEmpty())
        assertNull(fetchAlbumOrNull("MPREmissing"))
    }

    @Test
    fun artistPageWithSections() = runBlocking {
        val page = fetchArtistOrNull("UCadalark")!!
        assertEquals("Ada Lark", page.artist.title)
        assertEquals(listOf("Songs", "Albums", "Singles & EPs"), page.sections.map { it.title })
        assertEquals(3, page.sections[0].items.count { it is SongItem })
        assertEquals("songs", page.sections[0].moreEndpoint!!.params)
        assertEquals("albums", page.sections[1].moreEndpoint!!.params)
        // An album browse id given to the artist fetch yields null rather than an exception.
        assertNull(fetchArtistOrNull("MPREharbour"))
    }

    @Test
    fun artistItemsThroughContinuations() = runBlocking {
        // Pages are followed until continuation is null. This server's data gives the first page
        // plus two continuations, three pages in all, with items concatenated in page order.
        val more = YouTube.artist("UCadalark").getOrThrow().sections[0].moreEndpoint!!
        val first = YouTube.artistItems(more).getOrThrow()
        val items = first.items.toMutableList()
        var token = first.continuation
        var pages = 1
        while (token != null) {
            val next = YouTube.artistItemsContinuation(token).getOrThrow()
            items += next.items
            token = next.continuation
            pages++
        }
        assertEquals(3, pages)
        assertEquals(listOf("Aurora", "Polar Night", "Harbour Bell", "Low Tide", "Lantern", "Salt and Stone"), titles(items))
        // A bad token comes back as a failed Result rather than a thrown exception.
        assertTrue(YouTube.artistItemsContinuation("broken").isFailure)
    }

    @Test
    fun streamAddressAndPlaybackErrors() = runBlocking {
        val address = fetchPlaybackResponse("adaAurora01")
        val body = OkHttpClient().newCall(Request.Builder().url(address).build()).execute().use { it.body.bytes() }
        // "RIFF" is the header of the WAV container, so the address served real audio bytes.
        assertEquals("RIFF", body.copyOf(4).decodeToString())
        // Casts the thrown exception to PlaybackException. If the fetch succeeds, exceptionOrNull
        // is null and the cast throws, which fails the test.
        fun code(videoId: String) = runBlocking {
            runCatching { fetchPlaybackResponse(videoId) }.exceptionOrNull().let { (it as PlaybackException).errorCode }
        }
        assertEquals(PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND, code("brkCurrent7"))
        assertEquals(PlaybackException.ERROR_CODE_REMOTE_ERROR, code("unknown"))
        // Port 0 binds a free port that accepts connections but never answers. With the main
        // server closed and the base URL pointed at that port, the 300 ms read timeout yields the
        // timeout code.
        ServerSocket(0).use { silent ->
            val client = YouTube.innerTube.httpClient
            YouTube.innerTube.httpClient = client.newBuilder().readTimeout(300, TimeUnit.MILLISECONDS).build()
            server.close()
            RuntimeEnvironment.getApplication().getDefaultSharedPreferences()
                .edit().putString(InnerTube.BASE_URL_KEY, "http://127.0.0.1:${silent.localPort}/").commit()
            try {
                assertEquals(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT, code("adaAurora01"))
            } finally {
                // Restores the shared client even if the assertion fails, so other tests keep
                // normal timeouts.
                YouTube.innerTube.httpClient = client
            }
        }
        // The silent socket is closed by now, so the connection to that port is refused and the
        // code becomes connection-failed.
        assertEquals(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED, code("adaAurora01"))
    }

    @Test
    fun songMediaItemCarriesVideoId() {
        val song = SongItem("adaAurora01", "Aurora", listOf(uk.dalletec.innertube.models.Artist("Ada Lark")), null, "http://t/1")
        val item = LrcUtils.toMediaItem(song)
        assertEquals(song.toMediaItem(), item)
        // The media item's URI carries the video id back; a content URI and a null URI both give
        // null.
        assertEquals("adaAurora01", LrcUtils.youtubeMediaIdFromUri(item.localConfiguration!!.uri))
        assertEquals("Ada Lark", item.mediaMetadata.artist)
        assertNull(LrcUtils.youtubeMediaIdFromUri(Uri.parse("content://media/external/audio/media/5")))
        assertNull(LrcUtils.youtubeMediaIdFromUri(null))
    }

    @Test
    fun signedInCookieIsSent() = runBlocking {
        // The expected map shows how parseCookieString treats this string. Pieces are split on ';'
        // and trimmed. Each piece splits at its first '=', so "a=b" stays the value. A piece
        // without '=' ("broken") and a piece with an empty name ("=x") are dropped.
        val cookie = "HSID=a=b; SAPISID=xyz/1 ;broken; =x"
        assertEquals(mapOf("HSID" to "a=b", "SAPISID" to "xyz/1"), parseCookieString(cookie))
        // These are shared singleton fields; the finally block clears them so later requests go
        // out signed out.
        YouTube.cookie = cookie
        YouTube.cookieMap = parseCookieString(cookie)
        YouTube.visitorData = "visitor"
        try {
            YouTube.searchSuggestions("ada").getOrThrow()
        } finally {
            YouTube.cookie = null
            YouTube.cookieMap = emptyMap()
            YouTube.visitorData = null
        }
        // The headers of the last request the server received show that the raw cookie string is
        // sent unchanged and the visitor data goes out as X-goog-visitor-id.
        val headers = server.lastHeaders
        assertEquals(cookie, headers["Cookie"])
        assertEquals("visitor", headers["X-goog-visitor-id"])
    }
}
