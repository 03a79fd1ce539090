/*
 * Holds the ordered list of lyric lines that the lyrics views display.
 */
package uk.quaritec.accord.ui.components.lyrics

data class Lyrics(
    val lyrics: List<Lyric>
)
