/*
 * Lists the result categories a detailed search can be narrowed to.
 */
package uk.quaritec.accord.ui.fragments

enum class DetailedSearchFilter {
    TOP_RESULTS,
    ARTISTS,
    ALBUMS,
    SONGS,
    PLAYLISTS
}
