package uk.quaritec.accord.ui.components.lyrics

import kotlinx.coroutines.flow.MutableStateFlow

/** The lyrics the lyrics view shows; the player sets them, the view and the scroll sync read them. */
class LyricsViewModel {
    /**
     * Starts empty, so collectors see no lines until the player sets some.
     */
    val lyrics = MutableStateFlow(Lyrics(emptyList()))
}
