/*
 * Holds one credited person from the payload: a required name plus an optional role and thumbnail.
 */
package uk.quaritec.accord.logic.credits

data class SpotifyCreditEntry(
    val name: String,
    val role: String?,
    val thumbnail: String?
)
