package uk.dalletec.innertube

import android.content.SharedPreferences
import java.io.IOException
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

    /**
     * An unset or blank preference falls back to the default address.
     */
    val baseUrl: String
        get() = settings?.getString(BASE_URL_KEY, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL

    fun post(endpoint: String, body: JsonObject): String {
        // Trailing slashes are trimmed before one is added, so a base ending in /v1/ or /v1 both
        // yield /v1/search.
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/" + endpoint)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
        // Each header is sent only when its value is set.
        cookie?.let { request.header("Cookie", it) }
        visitorData?.let { request.header("X-Goog-Visitor-Id", it) }
        dataSyncId?.let { request.header("X-Goog-PageId", it) }
        // use closes the response, also when the status check throws.
        httpClient.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $endpoint")
            return response.body.string()
        }
    }

    companion object {
        const val BASE_URL_KEY = "catalogue_base_url"
        const val DEFAULT_BASE_URL = "https://music.youtube.com/youtubei/v1/"
    }
}
