package uk.quaritec.accord.logic.player

/** The timed lines of a song's lyrics, in order of their start. */
class SemanticLyrics(val lines: List<Line>) {
    /**
     * Lines that share a start time are all kept, and lineAt picks the last of them.
     */
    class Line(val startMs: Long, val text: String)

    /** The line sung at [positionMs], or null before the first one. */
    fun lineAt(positionMs: Long): Line? = lines.lastOrNull { it.startMs <= positionMs }

    /** When the line after [positionMs] starts, or null after the last one. */
    fun nextStartAfter(positionMs: Long): Long? = lines.firstOrNull { it.startMs > positionMs }?.startMs
}
