/*
 * Shows one playlist's songs and lets the user remove songs or delete the playlist. The reader's
 * playlist flow is collected while the view exists. Each emission looks the playlist up again,
 * stores it and its songs, shows or hides the delete button and refreshes the list. Media-store
 * playlists are edited through the content resolver, and app playlists by rewriting or deleting
 * their m3u file. Favourites, the favourites title and recently added playlists are treated as
 * read-only.
 */
package uk.quaritec.accord.ui.fragments.browse

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlinx.coroutines.launch
import uk.dalletec.innertube.pages.NextPage
import uk.quaritec.accord.Accord
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.MainActivity
import uk.quaritec.accord.ui.adapters.browse.SongAdapter
import uk.quaritec.cupertino.widget.navigation.SwitcherPostponeFragment
import uk.quaritec.libphonograph.dynamicitem.Favorite
import uk.quaritec.libphonograph.dynamicitem.RecentlyAdded
import uk.quaritec.libphonograph.items.Playlist

/**
 * A playlist (`playlist_id`, -1 for the app's playlist files; `playlist_title`; `playlist_count`) and
 * its songs. Its menu deletes it.
 */
class PlaylistDetailFragment : SwitcherPostponeFragment() {

    var playlistSongs: List<MediaItem> = emptyList()
    /**
     * Replaced on every emission of the playlist flow; null while no playlist matches.
     */
    var currentPlaylist: Playlist? = null
    private var playlistTitle = ""

    /**
     * True when this page's title equals the favourites playlist title from the library helper. It
     * needs the fragment to be attached.
     */
    val isFavoriteTarget
        get() = playlistTitle == (requireActivity() as MainActivity).mLibraryHelper.getFavoritesPlaylistTitle(requireContext())

    /** The dynamic playlists are made from the library and have nothing to remove or delete. */
    private val isEditable get() = !isFavoriteTarget && currentPlaylist !is Favorite && currentPlaylist !is RecentlyAdded

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val args = requireArguments()
        // The default of -1 becomes null, and the page then looks for an app playlist file by
        // title.
        val playlistId = args.getLong("playlist_id", -1L).takeIf { it != -1L }
        playlistTitle = args.getString("playlist_title").orEmpty()
        val view = inflateListPage(inflater, container, playlistTitle)
        val list = view.findViewById<RecyclerView>(R.id.list)
        val adapter = SongAdapter(this, list)
        // isEditable is read at tap time, so the remove entry follows the latest playlist seen.
        adapter.onMenuClick = { anchor, song ->
            showSongMenu(anchor, song, if (isEditable) ({ confirmDeleteSong(song) }) else null)
        }
        list.adapter = adapter
        val deleteButton = view.findViewById<View>(R.id.page_action)
        deleteButton.setOnClickListener {
            (requireActivity() as MainActivity).showContainer(DeletePlaylistFragment().apply {
                // The sheet calls this only when the user confirms.
                onConfirm = { deletePlaylist() }
            })
        }
        viewLifecycleOwner.lifecycleScope.launch {
            (requireActivity().application as Accord).reader.playlistListFlow.collect { playlists ->
                val playlist = playlists.firstOrNull { if (playlistId != null) it.id == playlistId else it.id == null && it.title == playlistTitle }
                currentPlaylist = playlist
                playlistSongs = playlist?.songList.orEmpty()
                // Hidden while the playlist is missing or read-only.
                deleteButton.visibility = if (playlist != null && isEditable) View.VISIBLE else View.GONE
                adapter.submitSongs(playlistSongs)
            }
        }
        return view
    }

    /**
     * The song is removed only from the dialog's positive button; cancel leaves the playlist
     * unchanged.
     */
    fun confirmDeleteSong(song: MediaItem) {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.remove_from_playlist_confirm)
            .setPositiveButton(R.string.popup_remove_from_playlist) { _, _ -> removeSong(song) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun membersUri(id: Long) = Uri.parse("content://media/external/audio/playlists/$id/members")

    private fun removeSong(song: MediaItem) {
        val playlist = currentPlaylist ?: return
        if (playlist.id != null) {
            // A media id that is not a number leaves the playlist unchanged.
            val mediaStoreId = parseMediaStoreId(song) ?: return
            // Deletes every member row of this playlist whose audio_id is the song's id.
            requireContext().contentResolver.delete(membersUri(playlist.id), "audio_id = ?", arrayOf(mediaStoreId.toString()))
        } else {
            val file = playlistFile(requireContext(), playlist)
            val entries = NextPage.readPrivatePlaylistEntries(file)
            // Each entry is tested on its own with the picker's matching rule, and the file is
            // rewritten with every entry that does not match.
            NextPage.writePrivatePlaylistEntries(file, entries.filterNot { hasMatchingPrivateEntry(song, listOf(it)) })
        }
    }

    private fun deletePlaylist() {
        val playlist = currentPlaylist ?: return
        if (playlist.id != null) {
            // Deletes the media-store playlist row itself, not just its members.
            requireContext().contentResolver.delete(Uri.parse("content://media/external/audio/playlists/${playlist.id}"), null, null)
        } else if (playlistFile(requireContext(), playlist).delete()) {
            // The change counter is bumped only when the file was actually deleted. The page is
            // popped either way.
            NextPage.changes.value++
        }
        (requireActivity() as MainActivity).fragmentSwitcherView.popCurrentFragment()
    }

    /**
     * Helpers shared with the picker: entry matching, media-store id and file path. An app
     * playlist lives at accord_playlists/<title>.m3u under the app's files directory.
     */
    companion object {
        /** Whether [entries] of an app playlist file hold [song]; the picker's rule. */
        fun hasMatchingPrivateEntry(song: MediaItem, entries: List<String>): Boolean =
            AddToPlaylistFragment.hasMatchingPrivateEntry(ArrayList(entries), song)

        /** The song's id in the media store: library songs carry it as their media id. */
        fun parseMediaStoreId(song: MediaItem): Long? = song.mediaId.toLongOrNull()

        /** The file of an app playlist, one with no media-store id. */
        fun playlistFile(context: Context, playlist: Playlist) = File(File(context.filesDir, "accord_playlists"), "${playlist.title}.m3u")
    }
}
