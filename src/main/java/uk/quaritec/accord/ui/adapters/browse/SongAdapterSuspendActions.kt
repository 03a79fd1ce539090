/*
 * Extension helpers shared by the browse adapters, the playback service, and the search and
 * playlist fragments, each working on state the receiver already holds. The adapter setters store
 * a list and start loading covers or artwork in the background. The service helpers read a
 * bitrate, queue items, push lyrics and collect YouTube ids from the player, broadcasting custom
 * session commands so connected controllers can ask again. Library search filters the fragment's
 * song, artist, album and playlist lists and caches the result for each query. The playlist
 * helpers create an empty .m3u file in app storage and rebuild the add-to-playlist rows, diffing
 * them into the adapter.
 */
package uk.quaritec.accord.ui.adapters.browse

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.SessionCommand
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import uk.dalletec.innertube.pages.NextPage
import uk.quaritec.accord.logic.getFile
import uk.quaritec.accord.logic.player.LrcUtils
import uk.quaritec.accord.logic.player.SemanticLyrics
import uk.quaritec.accord.logic.services.PlaybackService
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.adapters.LibrarySearchAdapter
import uk.quaritec.accord.ui.adapters.GenreDiffCallback
import uk.quaritec.accord.ui.fragments.SearchFragment
import uk.quaritec.accord.ui.fragments.LibraryResults
import uk.quaritec.accord.ui.fragments.browse.AddPlaylistFragment
import uk.quaritec.accord.ui.fragments.browse.AddToPlaylistFragment
import uk.quaritec.accord.ui.fragments.browse.AddToPlaylistFragment.AddToPlaylistRow
import uk.quaritec.accord.ui.fragments.browse.AddToPlaylistFragment.PlaylistItem
import uk.quaritec.libphonograph.dynamicitem.Favorite
import uk.quaritec.libphonograph.dynamicitem.RecentlyAdded
import uk.quaritec.libphonograph.items.Playlist

/**
 * The list is stored before loading starts, and cover loading runs in a Default-dispatcher
 * coroutine, so the call returns at once.
 */
fun SongAdapter.setFullSongs(songs: List<MediaItem>) {
    fullSongs = songs

    CoroutineScope(Dispatchers.Default).launch {
        loadCover(songs)
    }
}

/**
 * Registers the receiver as its own lifecycle observer. Only DESTROYED ranks below INITIALIZED, so
 * the observer is added in every state but DESTROYED, where the scope's context is cancelled
 * instead.
 */
fun <T> T.observeLifecycle(
    scope: CoroutineScope,
) where T : LifecycleOwner, T : LifecycleObserver = lifecycle
    .run {
        if (currentState >= Lifecycle.State.INITIALIZED)
            addObserver(this@observeLifecycle)
        else
            scope.coroutineContext.cancel()
    }

/**
 * Runs [block] on the current thread while the job of [scope] can interrupt it.
 *
 * An interruption caused by cancelling the job is rethrown as a [CancellationException].
 */
private suspend fun <T> blockingCall(
    scope: CoroutineScope,
    block: () -> T,
): T = runInterruptible(scope.coroutineContext) { block() }

/**
 * Bitrate becomes null when mediaItem is null, when the item gives no file path, when the
 * retriever throws, or when the metadata value is missing or not an integer. Controllers are told
 * in every case.
 */
fun PlaybackService.updateBitrate(mediaItem: MediaItem?) {
    bitrate =
            mediaItem?.run {
                val mmr = MediaMetadataRetriever()
                try {
                    getFile()?.path?.let { path ->
                        mmr.setDataSource(path)
                        mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toIntOrNull()
                    }
                } catch (e: Exception) {
                    Log.w("MediaItem", "getBitrate failed", e)
                    null
                } finally {
                    // The retriever is released whether extraction returned a value, returned null
                    // or threw.
                    mmr.release()
                }
            }

    // Tell the connected controllers about the new audio format
    mediaSession?.broadcastCustomCommand(SessionCommand("get_audio_format", Bundle.EMPTY), Bundle.EMPTY)
}

/**
 * Items are appended only while the player is not in STATE_IDLE, and an empty list is never passed
 * on.
 */
internal fun PlaybackService.addItemsIfIdle(list: List<MediaItem>) {
    if (controller.playbackState != Player.STATE_IDLE && list.isNotEmpty()) {
        controller.addMediaItems(list)
    }
}

/**
 * With no media session nothing happens, not even storing the lyrics. Otherwise the field is set
 * before the broadcast, so a controller that asks in response gets the new value.
 */
internal fun PlaybackService.applyLyrics(lyrics: SemanticLyrics?) {
    this.mediaSession?.let {
        this.lyrics = lyrics
        it.broadcastCustomCommand(SessionCommand("get_lyrics", Bundle.EMPTY), Bundle.EMPTY)
        scheduleSendingLyrics(true)
    }
}

/**
 * Walks every queued item in order. Items whose uri yields no id are skipped, and repeated ids
 * collapse into one entry of the set.
 */
internal fun youtubeIdsOf(controller: Player): HashSet<String> {
    val youtubeIds = HashSet<String>()

    for (i in 0..<controller.mediaItemCount) {
        val youtubeId = LrcUtils.youtubeMediaIdFromUri(
            controller
                .getMediaItemAt(i)
                .localConfiguration
                ?.uri,
        )
        if (youtubeId != null) {
            youtubeIds += youtubeId
        }
    }
    return youtubeIds
}

fun SongAdapter.setSongList(list: List<MediaItem>) {
    songList = list
    CoroutineScope(Dispatchers.Default).launch {
        loadCover(list)
    }
}

/**
 * Artwork requests are made off the main thread; loadArtistImage finds the context they need.
 */
fun LibrarySearchAdapter.preloadArtistImages(songs: List<MediaItem>) {
    CoroutineScope(Dispatchers.Default).launch {
        loadArtistImage(songs)
    }
}

/**
 * The cache is keyed by the raw query, while matching uses the trimmed text. So " rock " and
 * "rock" give the same results, but each computes them once. A query that is blank after trimming
 * returns every item of all four lists.
 */
internal fun SearchFragment.searchLibrary(query: String): LibraryResults {
    if (libraryResultsQuery == query) {
        val cached = libraryResults
        if (cached != null) return cached
    }

    val normalized = query.trim()
    val songs = librarySongs.filter { song ->
        if (normalized.isBlank()) return@filter true
        val title = song.mediaMetadata.title?.toString().orEmpty()
        val artist = song.mediaMetadata.artist?.toString().orEmpty()
        val album = song.mediaMetadata.albumTitle?.toString().orEmpty()
        // A song matches when its title, artist or album contains the text, ignoring case, and a
        // missing field counts as empty; for example "ROCK" matches the title "Rock Lobster".
        title.contains(normalized, ignoreCase = true) ||
            artist.contains(normalized, ignoreCase = true) ||
            album.contains(normalized, ignoreCase = true)
    }
    val artists = libraryArtists.filter { artist ->
        if (normalized.isBlank()) return@filter true
        val title = artist.title?.toString().orEmpty()
        title.contains(normalized, ignoreCase = true)
    }
    val albums = libraryAlbums.filter { album ->
        if (normalized.isBlank()) return@filter true
        val title = album.title?.toString().orEmpty()
        val sub = album.albumArtist?.toString().orEmpty()
        title.contains(normalized, ignoreCase = true) ||
            sub.contains(normalized, ignoreCase = true)
    }
    val playlists = libraryPlaylists.filter { playlist ->
        if (normalized.isBlank()) return@filter true
        // Playlists match on the title that resolvePlaylistTitle gives, not on their raw title
        // field.
        val title = SearchFragment.resolvePlaylistTitle(playlist)
        title.contains(normalized, ignoreCase = true)
    }

    val results = LibraryResults(songs, artists, albums, playlists)
    // Both cache fields are written together, so a later call with the same query returns this
    // same object.
    libraryResults = results
    libraryResultsQuery = query
    return results
}

internal fun AddPlaylistFragment.createPlaylistFile(name: String): File? {
        val ctx = requireContext()
        // Slashes and backslashes become underscores, so the name stays one file inside the
        // folder. "My/Mix " becomes "My_Mix.m3u", and a name that is blank after trimming becomes
        // "Playlist.m3u".
        val sanitized = name
            .replace(Regex("""[/\\]"""), "_")
            .trim()
            .ifEmpty { "Playlist" }

        val dir = File(ctx.filesDir, "accord_playlists")
        // mkdirs also creates any missing parent folders; its result is not checked.
        if (!dir.exists()) dir.mkdirs()

        val file = File(dir, "$sanitized.m3u")
        // An existing file is never overwritten. The clash is logged and null is returned, so a
        // null result means no file was created.
        if (!file.exists()) {
            NextPage.write(
                ctx.applicationContext,
                file,
                emptyList(),
            )
            return file
        } else {
            Log.e("AddPlaylistFragment", "tried to create playlist $file that already exists")
        }

        return null
    }
/**
 * Does nothing while the adapter is not set.
 */
internal fun AddToPlaylistFragment.refreshRows(playlists: List<Playlist>) {
    val adapter = adapter ?: return
    val playlistsList = playlists.filter {
        it !is Favorite && it !is RecentlyAdded
    }
    // The NewPlaylist row always comes first, so the list holds one more row than the kept
    // playlists; Favorite and RecentlyAdded were dropped above.
    val newRows = ArrayList<AddToPlaylistRow>(playlistsList.size + 1).apply {
        add(AddToPlaylistRow.NewPlaylist)
        playlistsList.forEach { playlist ->
            val prefs = requireContext()
                .getSharedPreferences("playlist_covers", Context.MODE_PRIVATE)

            val title = playlist.title?.takeIf { it.isNotBlank() }

            // Covers are keyed by the non-blank title, as the playlists page reads them, so untitled
            // playlists never get a custom cover and two playlists with the same title share one.
            val stored = title?.let { prefs.getString(it, null) }?.let { Uri.parse(it) }
            val hasCustomCover = stored != null

            // The label and the cover key use the same non-blank test, so a title of "  " shows as
            // "(Untitled Playlist)" and has no custom cover.
            val label = playlist.title?.takeIf { it.isNotBlank() } ?: "(Untitled Playlist)"
            val fallbackIcon =
                if (playlist.songList.isEmpty() && !hasCustomCover) {
                    R.drawable.ic_playlist_small
                } else {
                    null
                }

            // A stored cover wins. An empty playlist without one gets the small playlist icon and
            // no artwork. Otherwise the first song's artwork uri is used, and it may itself be
            // null.
            val artwork =
                if (hasCustomCover) {
                    stored
                } else if (fallbackIcon != null) {
                    null
                } else {
                    playlist.songList.firstOrNull()?.mediaMetadata?.artworkUri
                }

            add(
                AddToPlaylistRow.PlaylistRow(
                    PlaylistItem(
                        playlist,
                        label,
                        artwork,
                        fallbackIcon,
                    ),
                ),
            )
        }
    }

    // oldItems is the adapter's own list, so the diff must be computed before the list is cleared
    // and refilled. Updates are dispatched only once the list holds the new rows.
    val oldItems = adapter.items
    val diffResult = DiffUtil
        .calculateDiff(
            GenreDiffCallback(
                oldItems,
                newRows,
                3,
            ),
        )
    oldItems.clear()
    oldItems.addAll(newRows)
    diffResult.dispatchUpdatesTo(adapter)
}

private fun chunkedRequests(scope: CoroutineScope, items: List<MediaItem>) {
    // One job per block of 100 items
    for (chunkIndex in 0..items.size / 100) {
        // Blocks are numbered 0 through size / 100, so 250 items give separate jobs for blocks 0,
        // 1 and 2, all launched on the given scope.
        scope.launch {
            processChunk(chunkIndex, items)
        }
    }
}

// chunkedRequests has no caller in the app, and nothing tells what one block's request is.
private suspend fun processChunk(chunkIndex: Int, items: List<MediaItem>) = Unit

/** Warms the image cache with the artwork of the artists' songs; the artist list keeps its RecyclerView in onSongClick. */
private fun LibrarySearchAdapter.loadArtistImage(songs: List<MediaItem>) {
    // Nothing is loaded when onSongClick is not a RecyclerView.
    val context = (onSongClick as? RecyclerView)?.context ?: return
    val loader = SingletonImageLoader.get(context)
    // Songs without artwork are dropped, and a uri shared by several songs is requested once.
    songs.mapNotNull { it.mediaMetadata.artworkUri }.distinct().forEach {
        loader.enqueue(ImageRequest.Builder(context).data(it).build())
    }
}
