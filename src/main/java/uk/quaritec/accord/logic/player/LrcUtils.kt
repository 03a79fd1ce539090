package uk.quaritec.accord.logic.player

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import java.io.File
import uk.dalletec.innertube.models.SongItem

object LrcUtils {
    const val YOUTUBE_SCHEME = "youtube"

    fun toMediaItem(song: SongItem): MediaItem = song.toMediaItem()

    /** The video id that [toMediaItem] put into the Uri, or null for any other Uri. */
    fun youtubeMediaIdFromUri(uri: Uri?): String? =
        uri?.takeIf { it.scheme == YOUTUBE_SCHEME }?.schemeSpecificPart?.takeIf { it.isNotEmpty() }

    /**
     * Matches [mm:ss] or [mm:ss.xx]; the seconds may have a fraction.
     */
    private val timeTag = Regex("""\[(\d+):(\d+(?:\.\d+)?)]""")

    /** The lyrics in the .lrc file beside [song] (same name), or null when there is none or it has no timed lines. */
    fun loadLyrics(song: File): SemanticLyrics? {
        // Looks in the same folder with the same base name: song.mp3 pairs with song.lrc.
        val lrc = File(song.parentFile, song.nameWithoutExtension + ".lrc").takeIf { it.isFile } ?: return null
        val lines = lrc.readLines().flatMap { line ->
            val tags = timeTag.findAll(line).toList()
            // The text is whatever follows the last tag. A line with no tag yields nothing, and
            // several tags share one text.
            val text = line.substring(tags.lastOrNull()?.range?.last?.plus(1) ?: return@flatMap emptyList()).trim()
            // Example: [01:02.5] gives 1 * 60000 + 2500 = 62500 ms.
            tags.map { SemanticLyrics.Line(it.groupValues[1].toLong() * 60_000 + (it.groupValues[2].toDouble() * 1000).toLong(), text) }
        }
        // Sorted because repeated tags on one line put the times out of order.
        return lines.sortedBy { it.startMs }.takeIf { it.isNotEmpty() }?.let(::SemanticLyrics)
    }
}

/** A catalogue song as a queue item; its Uri carries the video id until playback resolves the stream. */
fun SongItem.toMediaItem(): MediaItem =
    MediaItem.Builder()
        .setMediaId(id)
        .setUri(Uri.fromParts(LrcUtils.YOUTUBE_SCHEME, id, null))
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artists.joinToString { it.name })
                .setAlbumTitle(album?.name)
                .setArtworkUri(Uri.parse(thumbnail))
                .build()
        )
        .build()
