package uk.quaritec.accord.ui.search

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** An item opened from the search results: its id (a song's key for library songs), title and what it is. */
data class RecentSearchEntry(val id: String, val title: String, val type: RecentSearchType, val subtitle: String?, val thumbnail: String?)

/** The recent searches of one tab, newest first, kept as JSON in [prefs] under [key]. */
class RecentSearchStore(private val prefs: SharedPreferences, private val key: String) {
    val entries: MutableList<RecentSearchEntry> = JSONArray(prefs.getString(key, "[]")).let { array ->
        MutableList(array.length()) { i ->
            val o = array.getJSONObject(i)
            // A missing id or title, or a type name not in RecentSearchType, throws. The whole
            // store then fails to load.
            RecentSearchEntry(o.getString("id"), o.getString("title"), RecentSearchType.valueOf(o.getString("type")),
                o.optString("subtitle").takeIf { o.has("subtitle") }, o.optString("thumbnail").takeIf { o.has("thumbnail") })
        }
    }
    val isEmpty get() = entries.isEmpty()

    /** Puts [entry] first; an entry for the same item moves up rather than repeating. */
    fun add(entry: RecentSearchEntry) {
        entries.removeAll { it.id == entry.id && it.type == entry.type }
        entries.add(0, entry)
    }

    fun clear() = entries.clear()

    fun save() {
        val array = JSONArray(entries.map {
            JSONObject().put("id", it.id).put("title", it.title).put("type", it.type.name)
                .put("subtitle", it.subtitle).put("thumbnail", it.thumbnail)
        })
        // Changes to entries persist only when save is called. apply writes in the background.
        prefs.edit().putString(key, array.toString()).apply()
    }
}
