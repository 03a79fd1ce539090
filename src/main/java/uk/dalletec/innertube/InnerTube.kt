package uk.dalletec.innertube

import android.content.SharedPreferences
import java.io.IOException
import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Speaks to the catalogue API: JSON over HTTP, with the signed-in session's headers when there is one. */
class InnerTube {
    /** Installed by NewPipeUtils when YouTube is first used. */
    lateinit var httpClient: OkHttpClient

    /** The app's default shared preferences, where the API's base address may be set. */
    var settings: SharedPreferences? = null
    var cookie: String? = null
    var cookieMap: Map<String, String> = emptyMap()
    var visitorData: String? = null
    var dataSyncId: String? = null

    val baseUrl: String
        get() = settings?.getString(BASE_URL_KEY, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL

    fun post(endpoint: String, body: JsonObject): String {
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/" + endpoint)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
        cookie?.let { request.header("Cookie", it) }
        visitorData?.let { request.header("X-Goog-Visitor-Id", it) }
        dataSyncId?.let { request.header("X-Goog-PageId", it) }
        // A signed-in session proves itself with a hash of its SAPISID cookie and the origin.
        cookieMap["SAPISID"]?.let { sapisid ->
            val time = System.currentTimeMillis() / 1000
            val digest = MessageDigest.getInstance("SHA-1").digest("$time $sapisid $ORIGIN".toByteArray())
            request.header("Authorization", "SAPISIDHASH ${time}_" + digest.joinToString("") { "%02x".format(it) })
            request.header("X-Origin", ORIGIN)
        }
        httpClient.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $endpoint")
            return response.body.string()
        }
    }

    companion object {
        const val BASE_URL_KEY = "catalogue_base_url"
        const val ORIGIN = "https://music.youtube.com"
        const val DEFAULT_BASE_URL = "$ORIGIN/youtubei/v1/"
    }
}
