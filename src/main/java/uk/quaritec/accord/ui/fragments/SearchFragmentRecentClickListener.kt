/*
 * Reopens what a tapped recent-search entry points to, either from the local library or from
 * online screens. In library mode it finds the first matching artist, album, song or playlist in
 * the fragment's library lists and passes it to the fragment's open or play method, and does
 * nothing if nothing matches. Otherwise it hides the keyboard, then pushes an online artist or
 * album detail screen or queues an online song, built from the entry's fields.
 */
package uk.quaritec.accord.ui.fragments

import android.os.Bundle
import android.view.View

import uk.quaritec.accord.ui.MainActivity
import uk.quaritec.accord.ui.fragments.browse.OnlineAlbumDetailFragment
import uk.quaritec.accord.ui.fragments.browse.OnlineArtistDetailFragment
import uk.quaritec.accord.ui.search.RecentSearchEntry
import uk.quaritec.accord.ui.search.RecentSearchType

class SearchFragmentRecentClickListener(val inLibrary: Boolean, val fragment: SearchFragment, val entry: RecentSearchEntry): View.OnClickListener {
    override fun onClick(v: View) {
        val id = entry.id
        val title = entry.title
        val type = entry.type
        if (inLibrary) {
            when (type) {
                RecentSearchType.ARTIST -> {
                    // The stored id is a string, so a numeric id such as "42" matches the artist
                    // whose id is 42, while a non-numeric id gives null and only the
                    // case-insensitive title comparison can match.
                    val longId = id.toLongOrNull()
                    val match = fragment.libraryArtists.firstOrNull {
                        (longId != null && it.id == longId) || it.title?.equals(title, true) == true
                    } ?: return
                    fragment.openLibraryArtist(match)
                }
                RecentSearchType.ALBUM -> {
                    val longId = id.toLongOrNull()
                    val match = fragment.libraryAlbums.firstOrNull {
                        (longId != null && it.id == longId) || it.title?.equals(title, true) == true
                    } ?: return
                    fragment.openLibraryAlbum(match)
                }
                RecentSearchType.SONG -> {
                    val match = fragment.librarySongs.firstOrNull {
                        // Songs match only on the key from buildSongKey, with no title fallback.
                        SearchFragment.buildSongKey(it) == id
                    } ?: return
                    // The match is passed as a one-item list, so only that song is played.
                    fragment.playLibrarySong(match, listOf(match))
                }
                RecentSearchType.PLAYLIST -> {
                    val longId = id.toLongOrNull()
                    // Playlists compare against the title from resolvePlaylistTitle rather than a
                    // stored title field.
                    val match = fragment.libraryPlaylists.firstOrNull {
                        (longId != null && it.id == longId) || SearchFragment.resolvePlaylistTitle(it).equals(title, true)
                    } ?: return
                    fragment.openLibraryPlaylist(match)
                }
            }
        } else {
            fragment.hideSearchKeyboard()
            // Playlist entries reach the empty else branch, so online they only hide the keyboard.
            when (type) {
                RecentSearchType.ARTIST -> {
                    // The cast below expects the host activity to be MainActivity.
                    val artistFragment = OnlineArtistDetailFragment()
                    artistFragment.arguments = Bundle().apply {
                        putString("artist_id", id)
                        putString("artist_name", title)
                    }
                    (fragment.requireActivity() as MainActivity).fragmentSwitcherView.addFragmentToCurrentStack(artistFragment)
                }
                RecentSearchType.ALBUM -> {
                    val albumFragment = OnlineAlbumDetailFragment()
                    albumFragment.arguments = Bundle().apply {
                        putString("album_browse_id", id)
                        putString("album_title", title)
                        putString("album_artist", entry.subtitle)
                        putString("album_thumbnail", entry.thumbnail ?: "")
                    }
                    (fragment.requireActivity() as MainActivity).fragmentSwitcherView.addFragmentToCurrentStack(albumFragment)
                }
                RecentSearchType.SONG -> fragment.queueOnlineSong(SearchFragment.buildRecentSongItem(entry))
                else -> {}
            }
        }
    }
}
