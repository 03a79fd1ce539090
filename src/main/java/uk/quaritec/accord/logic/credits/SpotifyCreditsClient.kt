/*
 * Fetches song credits for a text query from an HTTP backend and turns them into titled sections
 * of names. fetchCredits calls fetchResponse, which trims the query, returns a cached result when
 * one exists, and otherwise sends a GET to <base>/credits?q=<query> on the IO dispatcher. The
 * response body then goes to parseCredits. The base comes from settings when that holds a
 * non-blank value, else DEFAULT_BASE_URL, so settings must be assigned before a call for a custom
 * backend to be used.
 */
package uk.quaritec.accord.logic.credits

import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object SpotifyCreditsClient {
    private val client = OkHttpClient()
    /**
     * Keyed by the trimmed query, so " abc " and "abc" share one entry; entries are never removed.
     */
    private val cache = ConcurrentHashMap<String, SpotifyCreditsResponse>()

    const val BASE_URL_KEY = "credits_base_url"
    const val DEFAULT_BASE_URL = "https://credits-backend.example/"

    /** The app's default shared preferences, where the backend's base address may be set. */
    var settings: SharedPreferences? = null

    /** A section's title is its role and its entries' names are the names. */
    suspend fun fetchCredits(query: String): CreditsFetchResult {
        // Blank queries, bad base addresses, network errors, non-2xx replies and unparsable bodies
        // all become UNAVAILABLE, while a parsed reply with no sections still yields Success with
        // an empty list.
        val response = fetchResponse(query) ?: return CreditsFetchResult.Error(CreditsError.UNAVAILABLE)
        return CreditsFetchResult.Success(response.sections.map { section ->
            CreditSection(section.title, section.entries.map { (it as SpotifyCreditEntry).name })
        })
    }

    private suspend fun fetchResponse(query: String): SpotifyCreditsResponse? {
        val normalized = query.trim()
        if (normalized.isBlank()) return null

        val cached = cache[normalized]
        if (cached != null) return cached

        val backendBase: String = (settings?.getString(BASE_URL_KEY, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL).trimEnd('/')
        
        // A stored value such as "///" passes the non-blank check but is blank once trimmed, so it
        // ends here.
        if (backendBase.isBlank()) return null

        val baseUrl = backendBase.toHttpUrlOrNull() ?: return null
        val url = baseUrl.newBuilder()
            .addPathSegment("credits")
            .addQueryParameter("q", normalized)
            .build()
        val request = Request.Builder().url(url).build()

        return withContext(Dispatchers.IO) {
            // Exceptions thrown by execute are turned into null by getOrNull, so no network error
            // propagates to the caller.
            runCatching {
                client.newCall(request).execute()
            }.onFailure { error ->
                val message = error.message?.replace("\\s+".toRegex(), " ")?.trim().orEmpty()
            }.getOrNull()?.use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) return@withContext null
                if (body.isBlank()) return@withContext null
                val parsed = parseCredits(body) ?: return@withContext null
                // Results with no usable sections are not cached, so the same query is fetched
                // again next time.
                if (parsed.sections.isNotEmpty()) {
                    cache[normalized] = parsed
                }
                parsed
            }
        }
    }

    private fun parseCredits(body: String): SpotifyCreditsResponse? {
        // Malformed JSON gives null, while valid JSON lacking "sections" still gives a response
        // with empty sections.
        val payload = runCatching { JSONObject(body) }.getOrNull() ?: return null
        val title = payload.optString("title").trim().takeIf { it.isNotBlank() }
        val sourcesJson = payload.optJSONArray("sources")
        val sources = buildList {
            if (sourcesJson != null) {
                for (i in 0 until sourcesJson.length()) {
                    sourcesJson.optString(i).trim().takeIf { it.isNotBlank() }?.let(::add)
                }
            }
        }

        val sectionsJson = payload.optJSONArray("sections") ?: return SpotifyCreditsResponse(
            title = title,
            sections = arrayListOf(),
            sources = sources
        )
        val sections = ArrayList<SpotifyCreditSection>()

        for (index in 0 until sectionsJson.length()) {
            val sectionJson = sectionsJson.optJSONObject(index) ?: continue
            // Sections without a non-blank title are skipped entirely, along with their entries.
            val sectionTitle = sectionJson.optString("title").trim().takeIf { it.isNotBlank() } ?: continue
            val entriesJson = sectionJson.optJSONArray("entries") ?: JSONArray()
            val entries = buildList {
                for (entryIndex in 0 until entriesJson.length()) {
                    val entryJson = entriesJson.optJSONObject(entryIndex) ?: continue
                    // Entries without a name are dropped, and blank role or thumbnail become null;
                    // for example {"name":" A ","role":""} becomes name "A" with role null.
                    val name = entryJson.optString("name").trim().takeIf { it.isNotBlank() } ?: continue
                    add(
                        SpotifyCreditEntry(
                            name = name,
                            role = entryJson.optString("role").trim().takeIf { it.isNotBlank() },
                            thumbnail = entryJson.optString("thumbnail").trim().takeIf { it.isNotBlank() }
                        )
                    )
                }
            }
            // A section whose entries were all dropped is omitted, so every kept section has at
            // least one entry.
            if (entries.isNotEmpty()) {
                sections.add(
                    SpotifyCreditSection(
                        sectionTitle,
                        ArrayList(entries)
                    )
                )
            }
        }

        return SpotifyCreditsResponse(
            title = title,
            sections = sections,
            sources = sources
        )
    }
}
