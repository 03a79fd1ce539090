/*
 * Holds one parsed credits reply: an optional title, non-empty titled sections and non-blank
 * source strings.
 */
package uk.quaritec.accord.logic.credits

data class SpotifyCreditsResponse(
    val title: String?,
    val sections: ArrayList<SpotifyCreditSection>,
    val sources: List<String>
)
