package uk.quaritec.accord.ui.components.lyrics

/** One line of lyrics; [timeStamp] is its start in milliseconds, null for unsynced lyrics. */
data class Lyric(
    val timeStamp: Long?,
    val content: String
)
