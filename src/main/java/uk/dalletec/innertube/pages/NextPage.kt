package uk.dalletec.innertube.pages

import android.content.ContentUris
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import java.io.File
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.adapters.SearchAdapter

/**
 * The playlist files. The app's own playlists live in `<filesDir>/accord_playlists` as .m3u files
 * whose entries are file paths, `MediaStore:<id>`, or `AccordItem:` and an encoded media item.
 */
object NextPage {
    /**
     * Entry prefixes; a line with neither is read as a file path.
     */
    private const val MEDIA_STORE = "MediaStore:"
    private const val ACCORD_ITEM = "AccordItem:"

    /** Counts the writes, so that the library reader reads the playlists again. */
    val changes = MutableStateFlow(0)

    /**
     * Compares canonical paths so links and relative segments still match; only direct children of
     * the folder count.
     */
    fun isAppPrivatePlaylist(context: Context, file: File): Boolean =
        file.canonicalFile.parentFile == File(context.filesDir, "accord_playlists").canonicalFile

    /** Writes a playlist file of song files; the media store rescans a playlist that is not the app's own. */
    fun write(context: Context, file: File, songs: List<File>) {
        // Entries are plain paths, which decode back through the file-path branch.
        writePrivatePlaylistEntries(file, songs.map { it.path })
        if (!isAppPrivatePlaylist(context, file)) {
            MediaScannerConnection.scanFile(context, arrayOf(file.path), null, null)
        }
    }

    /**
     * Lines are trimmed, and blank lines and # lines, including the #EXTM3U header, are dropped.
     */
    fun readPrivatePlaylistEntries(file: File): List<String> =
        file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }

    fun writePrivatePlaylistEntries(file: File, entries: List<String>) {
        // The whole file is rewritten, header first, with a trailing newline.
        file.writeText((listOf("#EXTM3U") + entries).joinToString("\n", postfix = "\n"))
        // Incremented on every write so the state flow always holds a new value and collectors are
        // notified.
        changes.value++
    }

    /** An entry that holds the whole item, for items the media store doesn't know; null for an item with neither id nor Uri. */
    fun buildPrivatePlaylistEntry(item: MediaItem): String? {
        val uri = item.localConfiguration?.uri
        // Needs at least one of mediaId and Uri to be readable later.
        if (item.mediaId.isBlank() && uri == null) return null
        val metadata = item.mediaMetadata
        // putOpt skips null values, so absent fields are left out rather than stored as null.
        val json = JSONObject()
            .put("mediaId", item.mediaId)
            .putOpt("uri", uri?.toString())
            .putOpt("mimeType", item.localConfiguration?.mimeType)
            .putOpt("title", metadata.title?.toString())
            .putOpt("artist", metadata.artist?.toString())
            .putOpt("album", metadata.albumTitle?.toString())
            .putOpt("artworkUri", metadata.artworkUri?.toString())
            .putOpt("durationMs", metadata.durationMs)
        // URL-safe Base64 has no line breaks, so the entry stays on one playlist line.
        return ACCORD_ITEM + Base64.getUrlEncoder().encodeToString(json.toString().toByteArray())
    }

    /** The item an entry names, as far as the entry tells; null for an entry that can't be read. */
    fun decodePrivatePlaylistEntry(entry: String): MediaItem? = runCatching {
        when {
            entry.startsWith(ACCORD_ITEM) -> {
                // A bad encoding or bad JSON throws, and runCatching turns the entry into null.
                val json = JSONObject(String(Base64.getUrlDecoder().decode(entry.removePrefix(ACCORD_ITEM))))
                val metadata = MediaMetadata.Builder()
                    .setTitle(json.optString("title").ifEmpty { null })
                    .setArtist(json.optString("artist").ifEmpty { null })
                    .setAlbumTitle(json.optString("album").ifEmpty { null })
                    .setArtworkUri(json.optString("artworkUri").ifEmpty { null }?.let(Uri::parse))
                    .setDurationMs(if (json.has("durationMs")) json.getLong("durationMs") else null)
                    .build()
                // mediaId is required; getString throws without it and the entry reads as null.
                MediaItem.Builder()
                    .setMediaId(json.getString("mediaId"))
                    .setUri(json.optString("uri").ifEmpty { null })
                    .setMimeType(json.optString("mimeType").ifEmpty { null })
                    .setMediaMetadata(metadata)
                    .build()
            }
            entry.startsWith(MEDIA_STORE) -> {
                // A non-numeric id throws and the entry reads as null.
                val id = entry.removePrefix(MEDIA_STORE).toLong()
                MediaItem.Builder()
                    .setMediaId(id.toString())
                    .setUri(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id))
                    .build()
            }
            // Checked after both prefixes; any other text is taken as a file path.
            entry.isBlank() -> null
            else -> MediaItem.fromUri(Uri.fromFile(File(entry)))
        }
    }.getOrNull()

    /** Filters [adapter]'s rows as the page's search field is typed in. */
    fun bindSearchInput(view: View, adapter: SearchAdapter) {
        // Null text filters with an empty string.
        view.findViewById<EditText>(R.id.search_input).doAfterTextChanged { adapter.filter(it?.toString().orEmpty()) }
    }
}
