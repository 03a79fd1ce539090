package uk.dalletec.innertube

import android.content.Context

/**
 * Private mode keeps the file to this app.
 */
private fun Context.favoritePrefs() = getSharedPreferences("favorites", Context.MODE_PRIVATE)

/** The keys (song keys) of the user's favourites. */
fun Context.loadFavoriteKeys(): Set<String> = favoritePrefs().getStringSet("keys", null).orEmpty()

fun Context.saveFavoriteKeys(keys: Set<String>) {
    // Saved with apply(), so the write completes in the background.
    favoritePrefs().edit().putStringSet("keys", keys).apply()
}
