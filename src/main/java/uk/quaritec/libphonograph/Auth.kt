package uk.quaritec.libphonograph

import android.content.Context

/** The online catalogue's sign-in values that the login page stores. */
data class StoredAuth(val cookie: String?, val visitorData: String?, val dataSyncId: String?)

/**
 * Each value is null when the login page never stored it; the preferences file is private to the
 * app.
 */
fun read(context: Context): StoredAuth {
    val prefs = context.getSharedPreferences("youtube_auth", Context.MODE_PRIVATE)
    return StoredAuth(
        prefs.getString("youtube_cookie", null),
        prefs.getString("youtube_visitor_data", null),
        prefs.getString("youtube_data_sync_id", null),
    )
}
