// Stand-in for the Spotify-style and Deezer-style recommendation endpoints that the clients in
// uk.quaritec.accord.logic.recommendations read: a real HTTP server on the loopback interface. For a seed query it finds
// the catalogue song the seed names (catalogue.json beside this file) and answers with the other songs of its artists,
// as a JSON array of {type, title, subtitle | author, thumbnail}.
package catalogue

import android.content.Context
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import uk.quaritec.accord.logic.recommendations.DeezerRecommendationsClient
import uk.quaritec.accord.logic.recommendations.SpotifyRecommendationsClient
import uk.quaritec.accord.ui.fragments.getDefaultSharedPreferences

class RecommendationServer(private val catalogue: Catalogue) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val address: String get() = "http://127.0.0.1:${server.address.port}/"

    /** The paths asked for, in order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    fun start(): RecommendationServer {
        // Spotify-style: GET ?seed=..., artists as the subtitle
        server.createContext("/spotify/recommendations") { exchange ->
            val seed = exchange.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("seed=") }
                ?.let { URLDecoder.decode(it.removePrefix("seed="), "UTF-8") }.orEmpty()
            answer(exchange, seed, "subtitle")
        }
        // Deezer-style: POST {"seed": ...}, artists as the author
        server.createContext("/deezer/recommendations") { exchange ->
            val seed = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject["seed"]?.jsonPrimitive?.content
            answer(exchange, seed.orEmpty(), "author")
        }
        server.start()
        return this
    }

    /** Sets the app's Spotify and Deezer recommendation address settings to this server. */
    fun pointAt(context: Context) {
        context.getDefaultSharedPreferences().edit()
            .putString(SpotifyRecommendationsClient.BASE_URL_KEY, address + "spotify/")
            .putString(DeezerRecommendationsClient.BASE_URL_KEY, address + "deezer/")
            .commit()
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange, seed: String, artistField: String) {
        requests += exchange.requestURI.path
        // The seed song is the one whose title the seed holds; the longest title wins.
        val song = catalogue.songs.filter { seed.contains(it.title, ignoreCase = true) }.maxByOrNull { it.title.length }
        val related = if (song == null) emptyList() else catalogue.songs.filter { it !== song && it.artists.any(song.artists::contains) }
        val body = JsonArray(related.map {
            buildJsonObject {
                put("type", JsonPrimitive("track"))
                put("title", JsonPrimitive(it.title))
                put(artistField, JsonPrimitive(catalogue.names(it.artists).joinToString(" ")))
                put("thumbnail", JsonPrimitive(""))
            }
        }).toString().encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
