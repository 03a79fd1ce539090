// Stand-in for the credits backend that SpotifyCreditsClient asks (GET <base>/credits?q=...): a real HTTP server on
// the loopback interface. It answers from the songs' credits in catalogue.json beside this file.
package catalogue

import android.content.Context
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import uk.quaritec.accord.logic.credits.SpotifyCreditsClient
import uk.quaritec.accord.ui.fragments.getDefaultSharedPreferences

class CreditsServer(dataFile: File = File("stubs/catalogue/catalogue.json")) : AutoCloseable {
    private val catalogue: Catalogue = Json { ignoreUnknownKeys = true }.decodeFromString(dataFile.readText())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val address: String get() = "http://127.0.0.1:${server.address.port}/"

    /** How many credits requests were answered, for checking that the app asked or didn't. */
    @Volatile
    var requests = 0

    fun start(): CreditsServer {
        server.createContext("/credits") { exchange ->
            requests++
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').map { it.split('=', limit = 2) }
                .firstOrNull { it[0] == "q" }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }
            val bytes = query?.let { credits(it).toString().encodeToByteArray() }
            if (bytes == null) {
                exchange.sendResponseHeaders(400, -1)
            } else {
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            exchange.close()
        }
        server.start()
        return this
    }

    /** Sets the app's credits backend setting to this server. */
    fun pointAt(context: Context) {
        context.getDefaultSharedPreferences().edit()
            .putString(SpotifyCreditsClient.BASE_URL_KEY, address).commit()
    }

    override fun close() = server.stop(0)

    /** The credits of the song whose title and one of whose artists the query names; the longest title wins. */
    private fun credits(query: String): JsonObject = buildJsonObject {
        val song = catalogue.songs
            .filter { song -> query.contains(song.title, true) && catalogue.names(song.artists).any { query.contains(it, true) } }
            .maxByOrNull { it.title.length }
        song?.let { put("title", it.title) }
        putJsonArray("sections") {
            song?.credits?.forEach { credit ->
                addJsonObject {
                    put("title", credit.role)
                    putJsonArray("entries") { credit.names.forEach { name -> addJsonObject { put("name", name) } } }
                }
            }
        }
        putJsonArray("sources") { add("catalogue") }
    }
}
