/*
 * Fetches from the online catalogue. Each public call sends one JSON POST through innerTube on the
 * IO dispatcher, decodes the reply into a response model and maps it to items or a page. Every
 * failure comes back as a failed Result instead of a throw, whether it is an HTTP error, a decode
 * error or a missing album or artist header. Grid items become songs, albums, artists or playlists
 * by their navigation endpoint, and items of other kinds are dropped.
 */
package uk.dalletec.innertube

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import uk.dalletec.innertube.models.AlbumItem
import uk.dalletec.innertube.models.ArtistItem
import uk.dalletec.innertube.models.BrowseEndpoint
import uk.dalletec.innertube.models.BrowseResponse
import uk.dalletec.innertube.models.GridRenderer
import uk.dalletec.innertube.models.PlayerResponse
import uk.dalletec.innertube.models.PlaylistItem
import uk.dalletec.innertube.models.SearchSuggestions
import uk.dalletec.innertube.models.SearchSuggestionsResponse
import uk.dalletec.innertube.models.SearchSummaryResponse
import uk.dalletec.innertube.models.SongItem
import uk.dalletec.innertube.models.WatchEndpoint
import uk.dalletec.innertube.models.YTItem
import uk.dalletec.innertube.pages.AlbumPage
import uk.dalletec.innertube.pages.ArtistItemsContinuationPage
import uk.dalletec.innertube.pages.ArtistItemsPage
import uk.dalletec.innertube.pages.ArtistPage
import uk.dalletec.innertube.pages.ArtistSection
import uk.dalletec.innertube.pages.NewPipeUtils
import uk.dalletec.innertube.pages.SearchResult
import uk.dalletec.innertube.pages.SearchSummary
import uk.dalletec.innertube.pages.SearchSummaryPage

/** The online catalogue: each call is one request through [innerTube], its answer turned into items and pages. */
object YouTube {
    /**
     * This is declared above the init block so that it exists when the block runs; post reads the
     * lateinit httpClient and throws if nothing has set it.
     */
    @JvmField
    val innerTube = InnerTube()

    init {
        // Touching NewPipeUtils installs the shared HTTP client on innerTube.
        NewPipeUtils.initialized
    }

    /**
     * These four delegate to innerTube's fields, so a write here goes straight there and the next
     * post sends the new values.
     */
    var cookie: String? by innerTube::cookie
    var cookieMap: Map<String, String> by innerTube::cookieMap
    var visitorData: String? by innerTube::visitorData
    var dataSyncId: String? by innerTube::dataSyncId

    /**
     * Fields the models don't declare are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    enum class SearchFilter(val value: String) { SONGS("songs"), ALBUMS("albums"), ARTISTS("artists"), PLAYLISTS("playlists") }

    suspend fun searchSuggestions(query: String): Result<SearchSuggestions> =
        call<SearchSuggestionsResponse, _>("music/get_search_suggestions", "input" to query) { response ->
            SearchSuggestions(response.queries.map { it.query }, response.items.mapNotNull { it.toYTItem() })
        }

    /** Top results: one summary per shelf, the best match first. */
    suspend fun searchSummary(query: String): Result<SearchSummaryPage> =
        call<SearchSummaryResponse, _>("search", "query" to query) { response ->
            SearchSummaryPage(ArrayList(response.contents.map { shelf ->
                SearchSummary(shelf.title, ArrayList(shelf.contents.mapNotNull { it.item.toYTItem() }))
            }))
        }

    /**
     * The filter goes out as params and only the first grid is read; a reply with no grids gives
     * an empty list and no continuation.
     */
    suspend fun search(query: String, filter: SearchFilter): Result<SearchResult> =
        call<BrowseResponse, _>("search", "query" to query, "params" to filter.value) { response ->
            val grid = response.contents.firstOrNull()
            SearchResult(grid?.items.orEmpty().mapNotNull { it.toYTItem() }, grid?.continuation?.token)
        }

    suspend fun album(browseId: String, withSongs: Boolean = true): Result<AlbumPage> =
        call<BrowseResponse, _>("browse", "browseId" to browseId) { response ->
            val album = response.header?.toYTItem() as? AlbumItem ?: error("No album $browseId")
            // All grids' items are flattened, and only those with a watch endpoint survive the
            // SongItem cast; withSongs false skips them.
            val songs = if (withSongs) response.contents.flatMap { it.items }.mapNotNull { it.toYTItem() as? SongItem } else emptyList()
            AlbumPage(album, songs)
        }

    suspend fun artist(browseId: String): Result<ArtistPage> =
        call<BrowseResponse, _>("browse", "browseId" to browseId) { response ->
            val artist = response.header?.toYTItem() as? ArtistItem ?: error("No artist $browseId")
            // Each grid becomes one section: a missing title becomes empty, and the more button is
            // kept only when it leads to a browse endpoint, which artistItems can open.
            ArtistPage(artist, response.contents.map { grid ->
                ArtistSection(grid.title.orEmpty(), grid.items.mapNotNull { it.toYTItem() }, grid.moreButton?.endpoint as? BrowseEndpoint)
            })
        }

    suspend fun artistItems(endpoint: BrowseEndpoint): Result<ArtistItemsPage> =
        call<BrowseResponse, _>("browse", "browseId" to endpoint.browseId, "params" to endpoint.params) { response ->
            val grid = response.contents.firstOrNull() ?: GridRenderer()
            // With no grid, an empty GridRenderer is used, giving an empty title, no items and a
            // null continuation, which ends paging.
            ArtistItemsPage(grid.title.orEmpty(), grid.items.mapNotNull { it.toYTItem() }, grid.continuation?.token)
        }

    suspend fun artistItemsContinuation(continuation: String): Result<ArtistItemsContinuationPage> =
        call<BrowseResponse, _>("browse", "continuation" to continuation) { response ->
            val grid = response.contents.firstOrNull() ?: GridRenderer()
            ArtistItemsContinuationPage(grid.items.mapNotNull { it.toYTItem() }, grid.continuation?.token)
        }

    suspend fun player(videoId: String): Result<PlayerResponse> =
        call<PlayerResponse, _>("player", "videoId" to videoId) { it }

    /**
     * T must be reified so that decodeFromString can find its serializer, and map is crossinline
     * because it runs inside the withContext lambda.
     */
    private suspend inline fun <reified T, R> call(endpoint: String, vararg fields: Pair<String, String?>, crossinline map: (T) -> R): Result<R> =
        runCatching {
            withContext(Dispatchers.IO) {
                // Fields with a null value are left out: ("browseId" to "X", "params" to null)
                // gives the body {"browseId":"X"}.
                val body = JsonObject(fields.filter { it.second != null }.associate { it.first to JsonPrimitive(it.second) })
                // post blocks on OkHttp's execute, hence Dispatchers.IO; a non-2xx reply throws
                // IOException, which runCatching turns into a failure.
                map(json.decodeFromString<T>(innerTube.post(endpoint, body)))
            }
        }

    /**
     * Returns null for endpoints other than watch and browse, and for a browse with an unknown or
     * missing page type, so the callers' mapNotNull drops such items.
     */
    private fun GridRenderer.Item.toYTItem(): YTItem? = when (val endpoint = navigationEndpoint) {
        is WatchEndpoint -> SongItem(endpoint.videoId, title, artists, album, thumbnail, musicVideoType, duration)
        is BrowseEndpoint -> when (endpoint.pageType) {
            BrowseEndpoint.ALBUM -> AlbumItem(endpoint.browseId, title, artists.ifEmpty { null }, year, thumbnail)
            BrowseEndpoint.ARTIST -> ArtistItem(endpoint.browseId, title, thumbnail)
            BrowseEndpoint.PLAYLIST -> PlaylistItem(endpoint.browseId, title, artists.firstOrNull(), thumbnail)
            else -> null
        }
        else -> null
    }
}
