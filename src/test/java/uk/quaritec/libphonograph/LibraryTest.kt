package uk.quaritec.libphonograph

import android.content.ContentUris
import android.provider.MediaStore
import androidx.core.content.contentValuesOf
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import java.io.File
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.MediaStoreStandIn
import uk.dalletec.innertube.loadFavoriteKeys
import uk.dalletec.innertube.models.findBestCover
import uk.dalletec.innertube.pages.NextPage
import uk.dalletec.innertube.saveFavoriteKeys
import uk.dalletec.innertube.utils.addToPlaylist
import uk.quaritec.accord.Accord
import uk.quaritec.accord.logic.getFile
import uk.quaritec.accord.ui.fragments.buildSongKey
import uk.quaritec.libphonograph.dynamicitem.Favorite
import uk.quaritec.libphonograph.dynamicitem.RecentlyAdded
import uk.quaritec.libphonograph.items.Playlist

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val app = RuntimeEnvironment.getApplication() as Accord
    /**
     * This is a getter, so each use reads app.reader again instead of keeping the first instance.
     */
    private val reader get() = app.reader

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
    }

    /**
     * Runs [block] while the playlists are collected from the reader's start, so that every later
     * list comes from the reader noticing a change.
     */
    private fun watchPlaylists(block: suspend ReceiveChannel<List<Playlist>>.() -> Unit) = runBlocking {
        // Collection starts before block runs, so the first receive() gives the reader's initial
        // list and each later one follows a change.
        val lists = reader.playlistListFlow.produceIn(this)
        // This caps the whole block at ten seconds, so a change that never appears fails the test
        // instead of hanging it.
        withTimeout(10_000) { lists.block() }
        // runBlocking waits for its children, so the producer must be cancelled for the test to
        // return while the flow is still open.
        lists.cancel()
    }

    /**
     * This keeps receiving lists until one holds a playlist with the given title that also passes
     * until. For example, next("Gym") { it.songList.isNotEmpty() } skips a list where Gym appears
     * but has no members yet.
     */
    private suspend fun ReceiveChannel<List<Playlist>>.next(title: String, until: (Playlist) -> Boolean = { true }): Playlist {
        var list = receive()
        while (list.none { it.title == title && until(it) }) list = receive()
        return list.first { it.title == title }
    }

    /**
     * A missing title turns into the text "null" rather than being dropped.
     */
    private fun List<MediaItem>.titles() = map { it.mediaMetadata.title.toString() }

    @Test
    fun libraryIsReadFromTheMediaStore() = watchPlaylists {
        // This is the list emitted from the reader's start, taken before anything is changed.
        val playlists = receive()
        val songs = reader.songListFlow.first()
        assertEquals(listOf("Lantern", "Neon Lights", "Overpass", "Sketch", "Tide"), songs.titles())
        // From the order asserted above, index 1 is "Neon Lights".
        val neon = songs[1]
        assertTrue(neon.getFile()!!.isFile)
        assertEquals("file", neon.localConfiguration!!.uri.scheme)
        assertEquals(300L, neon.mediaMetadata.durationMs)
        // The artwork URI carries the album id as its authority and the song file's path as its
        // path.
        assertEquals(neon.mediaMetadata.extras!!.getLong("AlbumId").toString(), neon.mediaMetadata.artworkUri!!.authority)
        assertEquals(neon.getFile()!!.path, neon.mediaMetadata.artworkUri!!.path)

        val albums = reader.albumListFlow.first()
        assertEquals(listOf("Harbour Lights", "Night Drive"), albums.map { it.title })
        assertEquals(listOf("Tide", "Lantern", "Sketch"), albums[0].songList.titles())
        assertEquals("Ana Ruiz", albums[1].albumArtist)
        // This opens the cover of the second album through the content resolver and checks its
        // first byte.
        assertEquals(0x89, app.contentResolver.openInputStream(ContentUris.withAppendedId(Constants.baseAlbumCoverUri, albums[1].id!!))!!.use { it.read() })
        // A null title is expected ahead of the named artists.
        assertEquals(listOf(null, "Ana Ruiz", "Mo Baptiste", "The Keels"), reader.artistListFlow.first().map { it.title })
        assertEquals(listOf("Folk" to 2, "Synthpop" to 2), reader.genreListFlow.first().map { it.title to it.songList.size })

        assertTrue(playlists[0] is Favorite && playlists[1] is RecentlyAdded)
        assertEquals(5, playlists[1].songList.size)
        assertEquals(listOf("Overpass", "Tide"), playlists.first { it.title == "Road Trip" }.songList.titles())

        // The store's playlist tables take writes, and the flows read them again.
        val gym = app.contentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, contentValuesOf("name" to "Gym"))!!
        // The member row points at the Neon Lights song by its mediaId and puts it first with
        // play_order 0.
        app.contentResolver.insert(gym.buildUpon().appendPath("members").build(), contentValuesOf("audio_id" to neon.mediaId, "play_order" to 0))
        // The Gym playlist can first show up with no members, so this waits for a list where it
        // has songs.
        assertEquals(listOf(neon.mediaId), next("Gym") { it.songList.isNotEmpty() }.members)
    }

    @Test
    fun appPlaylistsAreCreatedReadAndAppended() = watchPlaylists {
        receive()
        val songs = reader.songListFlow.first()
        // The file lives under filesDir/accord_playlists, and mkdirs creates that folder first.
        val file = File(app.filesDir, "accord_playlists/Mix.m3u").apply { parentFile!!.mkdirs() }
        NextPage.write(app, file, emptyList())
        assertTrue(NextPage.isAppPrivatePlaylist(app, file))
        assertTrue(next("Mix").songList.isEmpty())

        val online = MediaItem.Builder().setMediaId("yt1").setUri("https://example.invalid/yt1")
            .setMediaMetadata(MediaMetadata.Builder().setTitle("Remote").setDurationMs(5000).build()).build()
        val entries = listOf(songs[0].getFile()!!.path, "MediaStore:${songs[1].mediaId}", NextPage.buildPrivatePlaylistEntry(online)!!)
        // Each entry is added by reading every entry and writing them back with one more. After
        // three rounds the file holds a file path, a "MediaStore:<id>" entry and an entry built
        // from a remote MediaItem, in that order.
        entries.forEach { NextPage.writePrivatePlaylistEntries(file, NextPage.readPrivatePlaylistEntries(file) + it) }
        assertEquals(entries, NextPage.readPrivatePlaylistEntries(file))
        // The three kinds of entry resolve to the two stored songs and the remote item "yt1".
        assertEquals(listOf(songs[0].mediaId, songs[1].mediaId, "yt1"), next("Mix") { it.songList.size == 3 }.songList.map { it.mediaId })

        // The decoded list is split into its three elements, one per kind of entry.
        val (path, stored, item) = entries.map { NextPage.decodePrivatePlaylistEntry(it)!! }
        assertEquals(songs[0].localConfiguration!!.uri, path.localConfiguration!!.uri)
        assertEquals(songs[1].mediaId, stored.mediaId)
        assertEquals(online, item)

        // A playlist file outside the app's folder takes song files.
        val outside = File(app.cacheDir, "Other.m3u").apply { writeText("#EXTM3U\na.wav\n") }
        // addToPlaylist keeps the existing "a.wav" entry and adds the song's path after it.
        addToPlaylist(app, outside, listOf(songs[2].getFile()!!))
        assertFalse(NextPage.isAppPrivatePlaylist(app, outside))
        // The "#EXTM3U" header line is not returned as an entry.
        assertEquals(listOf("a.wav", songs[2].getFile()!!.path), NextPage.readPrivatePlaylistEntries(outside))
    }

    @Test
    fun favouritesFollowTheStoredKeys() = watchPlaylists {
        // The favourites playlist is found by this title, both in the list and through
        // findPlaylistByKey.
        val title = reader.getFavoritesPlaylistTitle(app)
        assertTrue(receive().first { it.title == title }.songList.isEmpty())
        val song = reader.songListFlow.first()[2]
        app.saveFavoriteKeys(setOf(song.buildSongKey()))
        // The key built for the song is read back as the song's mediaId.
        assertEquals(setOf(song.mediaId), app.loadFavoriteKeys())
        // The favourites playlist may first appear empty, so this waits for a list where it holds
        // the saved song.
        assertEquals(listOf("Overpass"), next(title) { it.songList.isNotEmpty() }.songList.titles())
        assertTrue(reader.findPlaylistByKey(title) is Favorite)
    }

    @Test
    fun unreadableEntriesDecodeToNothing() {
        // Each malformed input gives null instead of throwing. These are an item entry whose JSON
        // does not parse, a non-numeric store id, a blank line, a MediaItem with no id or URI, and
        // a content URI, which has no local file.
        assertNull(NextPage.decodePrivatePlaylistEntry("AccordItem:not json"))
        assertNull(NextPage.decodePrivatePlaylistEntry("MediaStore:x"))
        assertNull(NextPage.decodePrivatePlaylistEntry(" "))
        assertNull(NextPage.buildPrivatePlaylistEntry(MediaItem.Builder().build()))
        assertNull(MediaItem.fromUri("content://media/external/audio/media/1").getFile())
    }

    @Test
    fun coverBesideSongPrefersCoverNames() {
        val dir = TemporaryFolder().apply { create() }.root
        val song = File(dir, "song.wav")
        // With no image beside the song, no cover is found.
        assertNull(song.findBestCover())
        File(dir, "a.png").createNewFile()
        // A lone image is taken even without a cover-like name.
        assertEquals("a.png", song.findBestCover()!!.name)
        File(dir, "Folder.jpg").createNewFile()
        // Once Folder.jpg exists, it wins over the earlier a.png.
        assertEquals("Folder.jpg", song.findBestCover()!!.name)
    }
}
