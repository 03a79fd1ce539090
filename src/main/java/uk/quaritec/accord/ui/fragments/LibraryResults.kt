package uk.quaritec.accord.ui.fragments

/**
 * Star-projected lists, so results of any element type fit; callers must cast elements back.
 */
data class LibraryResults(
    val songs: ArrayList<*>,
    val artists: ArrayList<*>,
    val albums: ArrayList<*>,
    val playlists: ArrayList<*>,
)
