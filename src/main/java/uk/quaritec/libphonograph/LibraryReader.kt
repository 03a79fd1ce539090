/*
 * Builds one in-memory snapshot of the music library and republishes it as flows. It draws on the
 * media store, the app's m3u playlist files and the favourite keys. Three change sources feed
 * combine, and every emission runs load(): a content observer on the store's audio tree,
 * NextPage.changes and a listener on the "favorites" preferences. load() queries the songs, groups
 * them into albums, artists and genres, then assembles the playlists. The result is shared as a
 * StateFlow that runs its upstream on an IO scope only while collected and starts as null.
 * findPlaylistByKey reads the latest snapshot, or loads one on the caller's thread.
 */
package uk.quaritec.libphonograph

import android.content.ContentUris
import android.content.Context
import android.content.SharedPreferences
import android.database.ContentObserver
import android.net.Uri
import android.provider.MediaStore
import androidx.core.database.getLongOrNull
import androidx.core.database.getStringOrNull
import androidx.core.os.bundleOf
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import uk.dalletec.innertube.loadFavoriteKeys
import uk.dalletec.innertube.pages.NextPage
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.fragments.buildSongKey
import uk.quaritec.libphonograph.dynamicitem.Favorite
import uk.quaritec.libphonograph.dynamicitem.RecentlyAdded
import uk.quaritec.libphonograph.items.Artist
import uk.quaritec.libphonograph.items.Genre
import uk.quaritec.libphonograph.items.Playlist
import uk.quaritec.libphonograph.utils.MiscUtils

/**
 * The library: the media store's songs, albums, artists, genres and playlists, the app's playlist
 * files and the favourites. Each flow reads it again when the store, the playlist files or the
 * favourites change.
 */
class LibraryReader(private val context: Context) {
    /**
     * One queried row. It keeps the grouping keys and sort fields that load() needs beside the
     * MediaItem; it never leaves this class.
     */
    private class Song(
        val item: MediaItem,
        val albumId: Long,
        val albumArtist: String?,
        val artistId: Long?,
        val genreId: Long?,
        val track: Int,
        val dateAdded: Long,
    )

    /**
     * One complete reading. Every list is built from the same song query, so albums, artists,
     * genres and playlists always refer to the same MediaItem objects.
     */
    private class Library(
        val songs: List<MediaItem>,
        val albums: List<MiscUtils.AlbumImpl>,
        val artists: List<Artist>,
        val genres: List<Genre>,
        val playlists: List<Playlist>,
    )

    private val resolver = context.contentResolver

    /**
     * Emits once when collection starts, because send runs before awaitClose, so combine gets its
     * first value without waiting for a change. After that it emits once per change notification.
     */
    private val storeChanges = callbackFlow {
        // With a null handler, onChange is delivered on a binder thread. trySend is used because
        // it does not suspend there; if the channel's buffer is full the extra signal is dropped,
        // while the pending one still triggers a reload.
        val observer = object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) {
                trySend(Unit)
            }
        }
        // notifyForDescendants is true, so a change to any URI under the external audio tree
        // counts, including playlists and their members.
        resolver.registerContentObserver(Uri.parse("content://media/external/audio"), true, observer)
        send(Unit)
        // callbackFlow requires awaitClose. It keeps the producer alive until the collector
        // cancels, and only then unregisters the observer.
        awaitClose { resolver.unregisterContentObserver(observer) }
    }

    private val favoriteChanges = callbackFlow {
        // The preferences hold their listeners weakly; this one lives as long as the flow.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> trySend(Unit) }
        val prefs = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // The initial emission lets combine start before any favourite has changed.
        send(Unit)
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    /**
     * combine waits until all three sources have emitted once, then calls load() for each later
     * emission of any of them. The transform runs inside the stateIn scope, so the queries run on
     * Dispatchers.IO. WhileSubscribed registers the observers only while someone collects. Its
     * default replay expiry keeps the last Library in value after collectors leave, which
     * findPlaylistByKey relies on.
     */
    private val library: StateFlow<Library?> =
        combine(storeChanges, NextPage.changes, favoriteChanges) { _, _, _ -> load() }
            .stateIn(CoroutineScope(SupervisorJob() + Dispatchers.IO), SharingStarted.WhileSubscribed(), null)

    /**
     * Hides the initial null, so subscribers only ever see complete readings.
     */
    private val loaded = library.filterNotNull()
    /**
     * Library is not a data class, so the StateFlow compares readings by identity. Every new
     * load() therefore reaches these derived flows, even when nothing in it changed.
     */
    val songListFlow: Flow<List<MediaItem>> = loaded.map { it.songs }
    val albumListFlow: Flow<List<MiscUtils.AlbumImpl>> = loaded.map { it.albums }
    val artistListFlow: Flow<List<Artist>> = loaded.map { it.artists }
    val genreListFlow: Flow<List<Genre>> = loaded.map { it.genres }
    val playlistListFlow: Flow<List<Playlist>> = loaded.map { it.playlists }

    /**
     * Uses the context passed in, not the reader's own. load() passes the reader's context, so the
     * Favorites title follows that context's locale.
     */
    fun getFavoritesPlaylistTitle(context: Context): String = context.getString(R.string.playlist_favourites)

    /** The playlist of that title, from the last reading, or from a new one if none was made yet. */
    fun findPlaylistByKey(key: String): Playlist? = (library.value ?: load()).playlists.firstOrNull { it.title == key }

    /**
     * Runs every query synchronously on the calling thread. querySongs returns rows in title
     * order, and groupBy keeps first-seen order inside each group. Album, artist and genre
     * metadata therefore come from the alphabetically first song of each group.
     */
    private fun load(): Library {
        val songs = querySongs()
        val items = songs.map { it.item }
        // The album artist falls back to the first song's artist when the tag is absent. sortedBy
        // is stable, so songs with equal track numbers keep title order; for example, when the
        // store has no track numbers they all read 0 and the album stays alphabetical. Null album
        // titles sort before all others.
        val albums = songs.groupBy { it.albumId }.map { (id, list) ->
            val first = list.first()
            MiscUtils.AlbumImpl(
                id,
                first.item.mediaMetadata.albumTitle?.toString(),
                first.albumArtist ?: first.item.mediaMetadata.artist?.toString(),
                first.item.mediaMetadata.artworkUri,
                list.sortedBy { it.track }.map { it.item },
            )
        }.sortedBy { it.title?.lowercase() }
        // Songs with a null artist id fall into one Artist with a null id. Songs sharing an id
        // merge under the first song's artist name, even if their names differ.
        val artists = songs.groupBy { it.artistId }.map { (id, list) ->
            Artist(id, list.first().item.mediaMetadata.artist?.toString(), list.map { it.item })
        }.sortedBy { it.title?.lowercase() }
        // Unlike artists, songs with no genre id are dropped rather than gathered into a null
        // genre.
        val genres = songs.filter { it.genreId != null }.groupBy { it.genreId }.map { (id, list) ->
            Genre(id, list.first().item.mediaMetadata.genre?.toString(), list.map { it.item })
        }.sortedBy { it.title?.lowercase() }
        // Favourite keys are read again on every load. The Favorites song list follows library
        // (title) order, not the order of the keys. Its members hold every key, including keys of
        // songs not in the library.
        val favoriteKeys = context.loadFavoriteKeys()
        // Playlist order is Favorites, then Recently added, then the store's playlists by name,
        // then the files by lowercase name. findPlaylistByKey takes the first title match, so a
        // store playlist hides a file playlist of the same name. Recently added sorts newest first
        // and stably, keeping title order for equal dates, and takes at most 100.
        val playlists = listOf(
            Favorite(getFavoritesPlaylistTitle(context), items.filter { it.buildSongKey() in favoriteKeys }, favoriteKeys),
            RecentlyAdded(
                context.getString(R.string.playlist_recently_added),
                songs.sortedByDescending { it.dateAdded }.take(RECENTLY_ADDED_LIMIT).map { it.item },
            ),
        ) + queryPlaylists(items.associateBy { it.mediaId }) + readPlaylistFiles(items)
        return Library(items, albums, artists, genres, playlists)
    }

    /**
     * The cursor reads below use indexes into this array; for example, 6 is ALBUM_ID and 13 is
     * MIME_TYPE. Inserting or reordering a column shifts every later index.
     */
    private fun querySongs(): List<Song> {
        val columns = arrayOf(
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM_ARTIST, MediaStore.Audio.Media.GENRE,
            MediaStore.Audio.Media.GENRE_ID, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.MIME_TYPE,
        )
        val songs = ArrayList<Song>()
        // Only rows flagged IS_MUSIC are kept, sorted by title. A null cursor skips the whole use
        // block and yields an empty list.
        resolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, "${MediaStore.Audio.Media.IS_MUSIC} != 0", null,
            MediaStore.Audio.Media.TITLE,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                val path = cursor.getString(1)
                val albumId = cursor.getLong(6)
                val metadata = MediaMetadata.Builder()
                    .setTitle(cursor.getStringOrNull(2) ?: File(path).nameWithoutExtension)
                    .setArtist(cursor.getStringOrNull(3))
                    .setAlbumTitle(cursor.getStringOrNull(5))
                    .setAlbumArtist(cursor.getStringOrNull(7))
                    .setGenre(cursor.getStringOrNull(8))
                    .setTrackNumber(cursor.getInt(10))
                    .setDurationMs(cursor.getLong(11))
                    // The app's album-cover fetcher reads the album id from the authority and the song's path.
                    .setArtworkUri(Uri.Builder().scheme(COVER_SCHEME).authority(albumId.toString()).path(path).build())
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .setExtras(bundleOf("AlbumId" to albumId, "Path" to path))
                    .build()
                // The media id is the store's _ID as text. queryPlaylists and the "MediaStore:"
                // file entries look songs up by that key. The playback URI is a file URI built
                // from the DATA path.
                val item = MediaItem.Builder()
                    .setMediaId(id.toString())
                    .setUri(Uri.fromFile(File(path)))
                    .setMimeType(cursor.getStringOrNull(13))
                    .setMediaMetadata(metadata)
                    .build()
                // Artist and genre ids use getLongOrNull, so a missing id stays null and groups as
                // described in load(). The track number and date added are kept here for sorting.
                songs += Song(
                    item, albumId, cursor.getStringOrNull(7), cursor.getLongOrNull(4), cursor.getLongOrNull(9),
                    cursor.getInt(10), cursor.getLong(12),
                )
            }
        }
        return songs
    }

    // The store's playlist tables are deprecated, but the app reads and writes them.
    @Suppress("DEPRECATION")
    private fun queryPlaylists(songsById: Map<String, MediaItem>): List<Playlist> {
        // For each playlist row, a second query reads its members (for id 42,
        // …/audio/playlists/42/members) in play_order. members keeps every audio id as text.
        // songList keeps only ids found among the music songs: members [5, 9, 12] with 9 absent
        // give a songList of 5 and 12 but members of all three. A row without a name gets a null
        // title and so is not isValid.
        val playlists = ArrayList<Playlist>()
        val uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI
        val columns = arrayOf(MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME)
        resolver.query(uri, columns, null, null, MediaStore.Audio.Playlists.NAME)?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                val members = ArrayList<String>()
                val membersUri = ContentUris.withAppendedId(uri, id).buildUpon().appendPath("members").build()
                resolver.query(membersUri, arrayOf("audio_id"), null, null, "play_order")?.use {
                    while (it.moveToNext()) members += it.getLong(0).toString()
                }
                playlists += Playlist(id, cursor.getStringOrNull(1), members.mapNotNull(songsById::get), members)
            }
        }
        return playlists
    }

    /**
     * Reads the *.m3u files in filesDir/accord_playlists. listFiles returns null when the folder
     * is missing, and orEmpty turns that into no playlists. Each file becomes a playlist titled by
     * its name without the extension and without a store id.
     */
    private fun readPlaylistFiles(songs: List<MediaItem>): List<Playlist> {
        val byId = songs.associateBy { it.mediaId }
        // Keyed by the "Path" extra that querySongs sets on every song.
        val byPath = songs.associateBy { it.mediaMetadata.extras?.getString("Path") }
        val files = File(context.filesDir, "accord_playlists").listFiles { file -> file.extension == "m3u" }.orEmpty()
        return files.sortedBy { it.name.lowercase() }.map { file ->
            val entries = NextPage.readPrivatePlaylistEntries(file)
            // A library song stands for the entries that name it; other entries keep what they tell.
            val songList = entries.mapNotNull { entry ->
                val decoded = NextPage.decodePrivatePlaylistEntry(entry)
                // The else branch is `byPath[entry] ?: decoded` as a whole. A "MediaStore:" entry
                // resolves only through the library by id and is dropped when that song is gone.
                // Any other entry tries a library song with exactly that path, then the decoded
                // item, and is dropped if both are null.
                if (entry.startsWith("MediaStore:")) byId[decoded?.mediaId] else byPath[entry] ?: decoded
            }
            // members copies every raw line, including entries that resolved to nothing.
            Playlist(null, file.nameWithoutExtension, songList, ArrayList(entries))
        }
    }

    companion object {
        /**
         * Also the scheme of the artwork URIs built in querySongs; the tests build cover URIs with
         * it too.
         */
        const val COVER_SCHEME = "accordAlbumCover"
        const val RECENTLY_ADDED_LIMIT = 100
    }
}
