/*
 * Recommendation fields plus a derived search query.
 */
package uk.quaritec.accord.logic.recommendations

data class SpotifyRecommendation(
    val title: String,
    val artists: String,
    val albumArtUrl: String?,
) {
    /**
     * Skips blank parts, so blank artists gives just the title.
     */
    val query: String
        get() = listOf(title, artists)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .trim()
}
