/*
 * Kinds of item a recent search can refer to.
 */
package uk.quaritec.accord.ui.search;

public enum RecentSearchType {
    ARTIST,
    ALBUM,
    SONG,
    PLAYLIST
}
