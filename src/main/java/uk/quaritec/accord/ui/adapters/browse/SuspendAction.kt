/*
 * Holds one deferred adapter, player or playlist step and runs it later, with classId choosing
 * which step invoke performs. invoke casts the four untyped slots back to the types that branch
 * needs. Branches 0, 3 and 4 put new rows into an adapter, dispatch a precomputed DiffUtil result
 * and post decoration invalidation. Branch 2 does the same for the queue preview and then runs an
 * optional callback. Branch 1 appends media items to a player, and any other id adds a song to a
 * playlist. Callers must fill the slots to match the id, or the casts in invoke throw.
 */
package uk.quaritec.accord.ui.adapters.browse

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import uk.dalletec.innertube.pages.NextPage
import uk.dalletec.innertube.utils.addToPlaylist
import uk.quaritec.accord.logic.getFile
import uk.quaritec.accord.logic.services.PlaybackService
import uk.quaritec.accord.ui.adapters.LibrarySearchAdapter
import uk.quaritec.accord.ui.adapters.QueuePreviewAdapter
import uk.quaritec.accord.ui.fragments.browse.PlaylistDetailFragment

/**
 * owner, items, newSongList and diffResult hold different things for each classId; for example,
 * the playlist branch reads items as the playlist id, newSongList as the playlist file and
 * diffResult as the song.
 */
class SuspendAction(private val owner: Any?, private val items: Any?, private val newSongList: Any?, private val diffResult: Any?, private val classId: Int) {

    /**
     * Builds branch 2: the optional callback goes into the newSongList slot and the diff result
     * into diffResult, matching the casts in invoke.
     */
    constructor(adapter: QueuePreviewAdapter, list: ArrayList<*>, result: DiffUtil.DiffResult, callback: Function0<*>?) :
        this(adapter, list, callback, result, 2)

    /**
     * The two lists are swapped on purpose: rows becomes items (the adapter rows) and songs
     * becomes newSongList (the full song list), as branch 3 expects.
     */
    constructor(adapter: SongAdapter, songs: List<*>, rows: ArrayList<*>, result: DiffUtil.DiffResult) :
        this(adapter, rows, songs, result, 3)

    /**
     * Adds [song] to a playlist: the app's playlist [file] when it exists, else the media store's playlist
     * [playlistId]. The owner is the playlist page, or only a context where no page is open.
     */
    constructor(owner: Context, playlistId: Long?, file: File?, song: MediaItem) : this(owner, playlistId, file, song, 5)

    /**
     * Returns Unit for ids 0 to 4 and a Boolean for every other id, telling whether the song was
     * added; a failed cast throws instead of returning.
     */
    @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
    suspend operator fun invoke(scope: CoroutineScope): Any {
        when (this.classId) {
            0 -> {
                val adapter = (this.owner as SongAdapter)
                // The backing lists are replaced before the diff is dispatched, so the
                // notifications it sends describe rows the adapter already holds.
                adapter.list.clear()
                (adapter.list as MutableList<Any?>).addAll((this.items as ArrayList<Any?>))
                val songList = (adapter.songList as ArrayList<Any?>)
                songList.clear()
                songList.addAll((this.newSongList as ArrayList<Any?>))
                (this.diffResult as DiffUtil.DiffResult).dispatchUpdatesTo(adapter)
                // Posting defers the decoration invalidation to a later pass of the view's message
                // queue instead of running it during dispatch.
                adapter.recyclerView.post { adapter.recyclerView.invalidateItemDecorations() }
                return Unit
            }
            1 -> {
                val fallbackItems = (this.diffResult as List<MediaItem>)
                val queuedItems = (this.items as List<MediaItem>)
                val player = (this.owner as Player)
                // Nothing is added while the player is idle. Queued items take precedence, and the
                // service's currentQueue is cleared only after they are added; fallback items are
                // used only when the queued list is empty.
                if (player.playbackState != Player.STATE_IDLE) {
                    if (queuedItems.isNotEmpty()) {
                        player.addMediaItems(queuedItems)
                        (this.newSongList as PlaybackService).currentQueue = null
                    } else if (fallbackItems.isNotEmpty()) {
                        player.addMediaItems(fallbackItems)
                    }
                }
                return Unit
            }
            2 -> {
                val adapter = (this.owner as QueuePreviewAdapter)
                val newItems = (this.items as ArrayList<Any?>)
                val callback = (this.newSongList as Function0<*>?)
                adapter.items.clear()
                (adapter.items as MutableList<Any?>).addAll(newItems)
                (this.diffResult as DiffUtil.DiffResult).dispatchUpdatesTo(adapter)
                // The callback runs only after the adapter has received the diff updates.
                if (callback != null) {
                    callback.invoke()
                }
                return Unit
            }
            3 -> {
                val adapter = (this.owner as SongAdapter)
                val songs = (this.newSongList as List<Nothing>)
                val newItems = (this.items as ArrayList<Any?>)
                // Unlike branch 0, the song list is assigned by reference to fullSongs instead of
                // being copied into an existing list.
                adapter.fullSongs = songs
                adapter.list.clear()
                (adapter.list as MutableList<Any?>).addAll(newItems)
                (this.diffResult as DiffUtil.DiffResult).dispatchUpdatesTo(adapter)
                adapter.recyclerView.post { adapter.recyclerView.invalidateItemDecorations() }
                return Unit
            }
            4 -> {
                val adapter = (this.owner as LibrarySearchAdapter)
                val newItems = (this.newSongList as List<Any?>)
                // In this branch, items holds the value assigned to onPlaylistClick and
                // newSongList holds the new rows, and onSongClick is read back as the RecyclerView
                // to invalidate.
                adapter.onPlaylistClick = (this.items as List<Nothing>)
                adapter.items.clear()
                (adapter.items as MutableList<Any?>).addAll(newItems)
                (this.diffResult as DiffUtil.DiffResult).dispatchUpdatesTo(adapter)
                val recyclerView = (adapter.onSongClick as RecyclerView)
                recyclerView.post { recyclerView.invalidateItemDecorations() }
                return Unit
            }
            else -> {
                val fragment = (this.owner as? PlaylistDetailFragment)
                // When the owner is not a playlist page, it must itself be a Context, and the play
                // order further down starts from zero.
                val context = fragment?.requireContext() ?: (this.owner as Context)
                val currentPlaylistId = (this.items as Long?)
                val currentAppPlaylist = (this.newSongList as File?)
                val song = (this.diffResult as MediaItem)
                // A playlist file that no longer exists on disk is treated as absent, so the media
                // store path is taken instead.
                val target: File? = currentAppPlaylist?.takeIf { it.exists() }
                if (target != null) {
                    if (NextPage.isAppPrivatePlaylist(context, target)) {
                        // Any exception while reading, building or writing entries gives false.
                        return runCatching {
                            val entries = NextPage.readPrivatePlaylistEntries(target)
                            var success = true
                            // If a matching entry already exists, nothing is written and the
                            // result stays true. Otherwise a song with a media store id gets
                            // MediaStore: followed by that id, so id 42 gives MediaStore:42; a
                            // null built entry gives false.
                            if (!PlaylistDetailFragment.hasMatchingPrivateEntry(song, entries)) {
                                val mediaStoreId = PlaylistDetailFragment.parseMediaStoreId(song)
                                val entry = if (mediaStoreId != null) {
                                    "MediaStore:$mediaStoreId"
                                } else {
                                    NextPage.buildPrivatePlaylistEntry(song)
                                }
                                if (entry == null) {
                                    success = false
                                } else {
                                    // The whole entry list is rewritten with the new entry
                                    // appended at the end.
                                    NextPage.writePrivatePlaylistEntries(target, entries + entry)
                                }
                            }
                            success
                        }.getOrDefault(false)
                    } else {
                        // Other playlist files are added to by file, so a song with no file gives
                        // false.
                        val file = song.getFile() ?: return false
                        return runCatching {
                            addToPlaylist(context, target, listOf(file))
                            true
                        }.getOrDefault(false)
                    }
                } else {
                    if (currentPlaylistId == null) return false
                    val mediaStoreId = PlaylistDetailFragment.parseMediaStoreId(song) ?: return false
                    val contentResolver = context.contentResolver
                    val uri = Uri.parse("content://media/external/audio/playlists/$currentPlaylistId/members")
                    // The order starts from the page's song count and becomes the highest stored
                    // play_order plus one when the members table has a row, so a highest order of
                    // 7 gives 8; a missing column keeps the starting value.
                    var playOrder = fragment?.playlistSongs?.size ?: 0
                    contentResolver.query(uri, arrayOf("play_order"), null, null, "play_order DESC")?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val orderIndex = cursor.getColumnIndex("play_order")
                            if (orderIndex >= 0) {
                                playOrder = cursor.getInt(orderIndex) + 1
                            }
                        }
                    }
                    val values = ContentValues().apply { put("audio_id", mediaStoreId); put("play_order", playOrder) }
                    return runCatching {
                        var inserted = false
                        // A non-null Uri from insert counts as success, and an exception from the
                        // resolver counts as failure.
                        if (contentResolver.insert(uri, values) != null) {
                            inserted = true
                        }
                        inserted
                    }.getOrDefault(false)
                }
            }
        }
    }
}
