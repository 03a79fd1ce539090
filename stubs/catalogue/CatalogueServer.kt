// Stand-in for the online music catalogue API that uk.dalletec.innertube speaks to: a real HTTP server on the
// loopback interface. Every answer is computed from catalogue.json beside this file (search, suggestions, albums,
// artist pages and their paged items, player responses, thumbnails and the streams those responses name).
package catalogue

import android.content.Context
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.math.sin
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import uk.dalletec.innertube.InnerTube
import uk.dalletec.innertube.models.Album
import uk.dalletec.innertube.models.Artist
import uk.dalletec.innertube.models.BrowseEndpoint
import uk.dalletec.innertube.models.BrowseResponse
import uk.dalletec.innertube.models.Button
import uk.dalletec.innertube.models.Continuation
import uk.dalletec.innertube.models.GridRenderer
import uk.dalletec.innertube.models.MusicCardShelfRenderer
import uk.dalletec.innertube.models.PlayerResponse
import uk.dalletec.innertube.models.SearchEndpoint
import uk.dalletec.innertube.models.SearchSuggestionsResponse
import uk.dalletec.innertube.models.SearchSummaryResponse
import uk.dalletec.innertube.models.UrlEndpoint
import uk.dalletec.innertube.models.WatchEndpoint
import uk.quaritec.accord.ui.fragments.getDefaultSharedPreferences

@Serializable
class Catalogue(val artists: List<CArtist>, val albums: List<CAlbum>, val songs: List<CSong>, val playlists: List<CPlaylist>) {
    fun names(artistIds: List<String>) = artistIds.map { id -> artists.first { it.id == id }.name }
}

@Serializable
class CArtist(val id: String, val name: String)

@Serializable
class CAlbum(val id: String, val title: String, val artists: List<String>, val year: Int, val type: String)

@Serializable
class CCredit(val role: String, val names: List<String>)

@Serializable
class CSong(
    val id: String, val title: String, val artists: List<String>, val album: String, val duration: Int,
    val musicVideoType: String = "MUSIC_VIDEO_TYPE_ATV", val playable: Boolean = true, val credits: List<CCredit> = emptyList(),
)

@Serializable
class CPlaylist(val id: String, val title: String, val author: String, val songs: List<String>)

class CatalogueServer(dataFile: File = File("stubs/catalogue/catalogue.json")) : AutoCloseable {
    private val json = Json { ignoreUnknownKeys = true }
    val catalogue: Catalogue = json.decodeFromString(dataFile.readText())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val address: String get() = "http://127.0.0.1:${server.address.port}/"

    /** Headers of the latest API request, for checking what the client sent. */
    @Volatile
    var lastHeaders: Map<String, String> = emptyMap()

    fun start(): CatalogueServer {
        server.createContext("/youtubei/v1/") { exchange -> answer(exchange) { api(exchange) } }
        server.createContext("/thumbnail/") { exchange -> answer(exchange) { "image/png" to thumbnail(exchange.requestURI.path.substringAfterLast('/')) } }
        server.createContext("/stream/") { exchange -> answer(exchange) { "audio/wav" to stream(exchange.requestURI.path.substringAfterLast('/')) } }
        server.start()
        return this
    }

    /** Sets the app's catalogue address setting to this server. */
    fun pointAt(context: Context) {
        context.getDefaultSharedPreferences().edit()
            .putString(InnerTube.BASE_URL_KEY, address + "youtubei/v1/").commit()
    }

    override fun close() = server.stop(0)

    private class HttpError(val code: Int) : Exception()

    private fun answer(exchange: HttpExchange, body: () -> Pair<String, ByteArray>) {
        val (type, bytes) = try {
            body()
        } catch (e: HttpError) {
            exchange.sendResponseHeaders(e.code, -1)
            exchange.close()
            return
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun api(exchange: HttpExchange): Pair<String, ByteArray> {
        lastHeaders = exchange.requestHeaders.mapValues { it.value.joinToString("; ") }
        val request = json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        fun field(name: String) = request[name]?.jsonPrimitive?.content
        val text = when (exchange.requestURI.path.removePrefix("/youtubei/v1/")) {
            "music/get_search_suggestions" -> json.encodeToString(suggestions(field("input").orEmpty()))
            "search" -> field("params")?.let { json.encodeToString(search(field("query").orEmpty(), it)) }
                ?: json.encodeToString(summary(field("query").orEmpty()))
            "browse" -> json.encodeToString(browse(request))
            "player" -> json.encodeToString(player(field("videoId").orEmpty()))
            else -> throw HttpError(404)
        }
        return "application/json" to text.encodeToByteArray()
    }

    // Items, as the catalogue API shows them

    private fun artistOf(id: String) = catalogue.artists.first { it.id == id }
    private fun albumOf(id: String) = catalogue.albums.first { it.id == id }
    private fun thumbnailUrl(id: String) = address + "thumbnail/" + id
    private fun runs(artistIds: List<String>) = artistIds.map { Artist(artistOf(it).name, it) }

    private fun item(song: CSong) = GridRenderer.Item(
        song.title, WatchEndpoint(song.id), thumbnailUrl(song.album), runs(song.artists),
        Album(albumOf(song.album).title, song.album), duration = song.duration, musicVideoType = song.musicVideoType,
    )

    private fun item(album: CAlbum) =
        GridRenderer.Item(album.title, BrowseEndpoint(album.id, pageType = BrowseEndpoint.ALBUM), thumbnailUrl(album.id), runs(album.artists), year = album.year)

    private fun item(artist: CArtist) =
        GridRenderer.Item(artist.name, BrowseEndpoint(artist.id, pageType = BrowseEndpoint.ARTIST), thumbnailUrl(artist.id))

    private fun item(playlist: CPlaylist) =
        GridRenderer.Item(playlist.title, BrowseEndpoint(playlist.id, pageType = BrowseEndpoint.PLAYLIST), thumbnailUrl(playlist.id), runs(listOf(playlist.author)))

    // Search: a case-insensitive match on titles and artist names

    private class Matches(val artists: List<GridRenderer.Item>, val albums: List<GridRenderer.Item>, val songs: List<GridRenderer.Item>, val playlists: List<GridRenderer.Item>)

    private fun matches(query: String): Matches {
        // Each word of the query must be found in the title or an artist name, as in "Aurora Ada Lark".
        val words = query.trim().split(Regex("\\s+"))
        fun hit(vararg texts: String) = query.isNotBlank() && words.all { word -> texts.any { it.contains(word, ignoreCase = true) } }
        fun names(ids: List<String>) = catalogue.names(ids).toTypedArray()
        return Matches(
            catalogue.artists.filter { hit(it.name) }.map(::item),
            catalogue.albums.filter { hit(it.title, *names(it.artists)) }.map(::item),
            catalogue.songs.filter { hit(it.title, *names(it.artists)) }.map(::item),
            catalogue.playlists.filter { hit(it.title) }.map(::item),
        )
    }

    private fun suggestions(input: String): SearchSuggestionsResponse {
        val m = matches(input)
        val queries = (m.artists + m.albums + m.songs).map { it.title.lowercase() }.distinct().take(5)
        return SearchSuggestionsResponse(queries.map { SearchEndpoint(it) }, (m.artists + m.albums + m.songs).take(3))
    }

    private fun summary(query: String): SearchSummaryResponse {
        val m = matches(query)
        val all = m.artists + m.albums + m.songs + m.playlists
        val shelves = listOf("Top result" to all.take(1), "Songs" to m.songs, "Albums" to m.albums, "Artists" to m.artists, "Playlists" to m.playlists)
        return SearchSummaryResponse(shelves.filter { it.second.isNotEmpty() }.map { (title, items) ->
            MusicCardShelfRenderer(title, items.map { MusicCardShelfRenderer.Content(it) })
        })
    }

    private fun search(query: String, params: String): BrowseResponse {
        val m = matches(query)
        val items = when (params) {
            "songs" -> m.songs
            "albums" -> m.albums
            "artists" -> m.artists
            "playlists" -> m.playlists
            else -> throw HttpError(400)
        }
        return BrowseResponse(contents = listOf(GridRenderer(params, items)))
    }

    // Browse: albums, artist pages, and an artist's items in pages joined by continuation tokens

    private fun artistSongs(id: String) = catalogue.songs.filter { id in it.artists }
    private fun artistAlbums(id: String, singles: Boolean) = catalogue.albums.filter { id in it.artists && (it.type != "Album") == singles }

    private fun artistItems(id: String, params: String): Pair<String, List<GridRenderer.Item>> = when (params) {
        "songs" -> "Songs" to artistSongs(id).map(::item)
        "albums" -> "Albums" to artistAlbums(id, false).map(::item)
        "singles" -> "Singles & EPs" to artistAlbums(id, true).map(::item)
        else -> throw HttpError(400)
    }

    /** One page of an artist's items; the token names the next page's start. */
    private fun page(id: String, params: String, offset: Int): BrowseResponse {
        val (title, items) = artistItems(id, params)
        val next = (offset + PAGE_SIZE).takeIf { it < items.size }?.let { Continuation("$id|$params|$it") }
        return BrowseResponse(contents = listOf(GridRenderer(title, items.drop(offset).take(PAGE_SIZE), continuation = next)))
    }

    private fun browse(request: JsonObject): BrowseResponse {
        request["continuation"]?.jsonPrimitive?.content?.let { token ->
            val parts = token.split('|')
            if (parts.size != 3) throw HttpError(400)
            return page(parts[0], parts[1], parts[2].toIntOrNull() ?: throw HttpError(400))
        }
        val browseId = request["browseId"]?.jsonPrimitive?.content
        val params = request["params"]?.jsonPrimitive?.content
        catalogue.albums.firstOrNull { it.id == browseId }?.let { album ->
            val songs = catalogue.songs.filter { it.album == album.id }.map(::item)
            return BrowseResponse(item(album), listOf(GridRenderer(album.title, songs)))
        }
        val artist = catalogue.artists.firstOrNull { it.id == browseId } ?: throw HttpError(404)
        if (params != null) return page(artist.id, params, 0)
        val songs = artistSongs(artist.id).map(::item)
        val more = Button("More", BrowseEndpoint(artist.id, "songs")).takeIf { songs.size > TOP_SONGS }
        val sections = listOf(GridRenderer("Songs", songs.take(TOP_SONGS), more)) +
            listOf("albums", "singles").map { it to artistItems(artist.id, it) }.filter { it.second.second.isNotEmpty() }
                .map { (kind, section) -> GridRenderer(section.first, section.second, Button("More", BrowseEndpoint(artist.id, kind))) }
        return BrowseResponse(item(artist), sections)
    }

    // Playback

    private fun player(videoId: String): PlayerResponse {
        val song = catalogue.songs.firstOrNull { it.id == videoId } ?: throw HttpError(404)
        if (!song.playable) return PlayerResponse("UNPLAYABLE", "This song is not available")
        return PlayerResponse("OK", streamingData = UrlEndpoint(address + "stream/" + song.id))
    }

    /** A square of one colour, taken from the id, so each cover is told apart. */
    private fun thumbnail(id: String): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color(Color.HSBtoRGB((id.hashCode() and 0xff) / 255f, 0.6f, 0.8f))
        graphics.fillRect(0, 0, 64, 64)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** One second of a 16-bit mono tone whose pitch follows the song, as a WAV file. */
    private fun stream(videoId: String): ByteArray {
        if (catalogue.songs.none { it.id == videoId && it.playable }) throw HttpError(404)
        val rate = 8000
        val pitch = 220 + (videoId.hashCode() and 0xff)
        val buffer = ByteBuffer.allocate(44 + rate * 2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + rate * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(rate * 2)
        for (i in 0 until rate) buffer.putShort((sin(2 * Math.PI * pitch * i / rate) * 8000).toInt().toShort())
        return buffer.array()
    }

    companion object {
        const val TOP_SONGS = 3
        const val PAGE_SIZE = 2
    }
}
