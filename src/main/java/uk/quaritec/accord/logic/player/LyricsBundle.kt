package uk.quaritec.accord.logic.player

import android.os.Bundle

/** The custom command that carries the current song's lyrics from the service to its controllers. */
const val GET_LYRICS = "get_lyrics"

/**
 * Null lyrics give an empty bundle, which toSemanticLyrics reads back as null.
 */
fun SemanticLyrics?.toBundle() = Bundle().also { bundle ->
    this?.let {
        bundle.putLongArray("starts", it.lines.map { line -> line.startMs }.toLongArray())
        bundle.putStringArray("texts", it.lines.map { line -> line.text }.toTypedArray())
    }
}

fun Bundle.toSemanticLyrics(): SemanticLyrics? {
    val starts = getLongArray("starts") ?: return null
    val texts = getStringArray("texts") ?: return null
    // Both arrays must have the same length, as toBundle writes them.
    return SemanticLyrics(starts.indices.map { SemanticLyrics.Line(starts[it], texts[it]) })
}
