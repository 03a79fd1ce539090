/*
 * Fills an in-memory media store from the files under stubs/music and serves it through the usual
 * content URIs. Unlike a device's media store, only .wav files become audio rows and only .m3u
 * files become playlists. Other audio formats in the folder are skipped.
 */
package standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Stand-in for the device's media store (the `media` authority) under Robolectric. It scans the
 * sample music folder stubs/music as a media scanner would: each WAV file's header and INFO tags
 * give an audio row, each .m3u file a playlist, and an image beside an album's songs its album art.
 * The rows sit in an in-memory SQLite database, so the playlist tables take the app's writes.
 * Register it with `Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")`.
 */
class MediaStoreStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI("media", "external/audio/media", AUDIO)
        addURI("media", "external/audio/media/#", AUDIO_ROW)
        addURI("media", "external/audio/playlists", PLAYLISTS)
        addURI("media", "external/audio/playlists/#", PLAYLIST_ROW)
        addURI("media", "external/audio/playlists/#/members", MEMBERS)
        addURI("media", "external/audio/albumart/#", ALBUM_ART)
    }

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT, artist_id INTEGER, " +
                "album TEXT, album_id INTEGER, album_artist TEXT, genre TEXT, genre_id INTEGER, track INTEGER, " +
                "duration INTEGER, date_added INTEGER, mime_type TEXT, is_music INTEGER)",
        )
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT, date_added INTEGER)")
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)")
        val files = File(MUSIC_DIR).absoluteFile.walk().filter { it.isFile }.sortedBy { it.path }.toList()
        val ids = HashMap<String, Long>()
        fun idOf(kind: String, name: String?) = name?.let { ids.getOrPut("$kind:$it") { ids.size + 1L } }
        files.filter { it.extension == "wav" }.forEach { file ->
            val tags = readWav(file) ?: return@forEach
            db.insert("audio", null, ContentValues().apply {
                put("_data", file.path)
                put("title", tags["INAM"] ?: file.nameWithoutExtension)
                // A WAV file with no IART tag leaves artist and artist_id null. A device's media
                // store would instead fill in its unknown-artist value.
                put("artist", tags["IART"])
                put("artist_id", idOf("artist", tags["IART"]))
                put("album", tags["IPRD"])
                put("album_id", idOf("album", tags["IPRD"] ?: file.parent))
                put("genre", tags["IGNR"])
                put("genre_id", idOf("genre", tags["IGNR"]))
                put("track", tags["ITRK"]?.toIntOrNull() ?: 0)
                put("duration", tags["duration"]?.toLong())
                put("date_added", file.lastModified() / 1000)
                put("mime_type", "audio/wav")
                put("is_music", 1)
            })
        }
        files.filter { it.extension == "m3u" }.forEach { file ->
            val id = db.insert("playlists", null, ContentValues().apply {
                put("name", file.nameWithoutExtension)
                put("_data", file.path)
                put("date_added", file.lastModified() / 1000)
            })
            file.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.forEachIndexed { order, line ->
                val audioId = db.rawQuery("SELECT _id FROM audio WHERE _data = ?", arrayOf(File(file.parentFile, line).path))
                    .use { if (it.moveToFirst()) it.getLong(0) else null } ?: return@forEachIndexed
                db.insert("members", null, ContentValues().apply {
                    put("playlist_id", id)
                    put("audio_id", audioId)
                    put("play_order", order)
                })
            }
        }
        return true
    }

    /** The RIFF INFO tags of a WAV file and its duration in ms; null if it isn't one. */
    private fun readWav(file: File): Map<String, String>? {
        val data = file.readBytes()
        val bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        fun tag(at: Int) = String(data, at, 4, Charsets.US_ASCII)
        if (bytes.limit() < 12 || tag(0) != "RIFF" || tag(8) != "WAVE") return null
        val tags = HashMap<String, String>()
        var byteRate = 0
        var dataSize = 0
        var pos = 12
        while (pos + 8 <= bytes.limit()) {
            val size = bytes.getInt(pos + 4)
            val body = pos + 8
            when (tag(pos)) {
                "fmt " -> byteRate = bytes.getInt(body + 8)
                "data" -> dataSize = size
                "LIST" -> if (tag(body) == "INFO") {
                    var at = body + 4
                    while (at + 8 <= body + size) {
                        val length = bytes.getInt(at + 4)
                        tags[tag(at)] = String(data, at + 8, length, Charsets.UTF_8).trimEnd('\u0000')
                        at += 8 + length + (length and 1)
                    }
                }
            }
            pos = body + size + (size and 1)
        }
        if (byteRate > 0) tags["duration"] = (dataSize * 1000L / byteRate).toString()
        return tags
    }

    private class Target(val table: String, val where: String?, val args: Array<String>)

    private fun target(uri: Uri): Target {
        val id = uri.pathSegments.getOrNull(3)
        return when (matcher.match(uri)) {
            AUDIO -> Target("audio", null, emptyArray())
            AUDIO_ROW -> Target("audio", "_id = ?", arrayOf(id!!))
            PLAYLISTS -> Target("playlists", null, emptyArray())
            PLAYLIST_ROW -> Target("playlists", "_id = ?", arrayOf(id!!))
            MEMBERS -> Target("members", "playlist_id = ?", arrayOf(id!!))
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    private fun where(target: Target, selection: String?, selectionArgs: Array<String>?) =
        listOfNotNull(target.where, selection).joinToString(" AND ") { "($it)" }.ifEmpty { null } to
            (target.args + selectionArgs.orEmpty())

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?,
    ): Cursor {
        val target = target(uri)
        val (where, args) = where(target, selection, selectionArgs)
        return db.query(target.table, projection, where, args, null, null, sortOrder).apply {
            setNotificationUri(context!!.contentResolver, uri)
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val target = target(uri)
        val row = ContentValues(values ?: ContentValues())
        if (target.table == "members") row.put("playlist_id", target.args[0])
        val id = db.insert(target.table, null, row)
        context!!.contentResolver.notifyChange(uri, null)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val target = target(uri)
        val (where, args) = where(target, selection, selectionArgs)
        return db.update(target.table, values, where, args).also { context!!.contentResolver.notifyChange(uri, null) }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val target = target(uri)
        val (where, args) = where(target, selection, selectionArgs)
        return db.delete(target.table, where, args).also { context!!.contentResolver.notifyChange(uri, null) }
    }

    override fun getType(uri: Uri): String? = when (matcher.match(uri)) {
        AUDIO_ROW -> column(uri, "mime_type")
        ALBUM_ART -> coverOf(uri)?.let { "image/" + it.extension.replace("jpg", "jpeg") }
        else -> null
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = when (matcher.match(uri)) {
            AUDIO_ROW -> column(uri, "_data")?.let(::File)
            ALBUM_ART -> coverOf(uri)
            else -> null
        } ?: throw FileNotFoundException(uri.toString())
        // The mode argument is ignored, so files always open read-only. A device's media store
        // honours write modes for files the caller may change.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    private fun column(uri: Uri, name: String) =
        db.rawQuery("SELECT $name FROM audio WHERE _id = ?", arrayOf(uri.lastPathSegment))
            .use { if (it.moveToFirst()) it.getString(0) else null }

    /** An album's art: an image in the folder of one of its songs. */
    private fun coverOf(uri: Uri): File? =
        db.rawQuery("SELECT _data FROM audio WHERE album_id = ?", arrayOf(uri.lastPathSegment)).use { cursor ->
            generateSequence { if (cursor.moveToNext()) File(cursor.getString(0)) else null }.toList()
        }.firstNotNullOfOrNull { song ->
            song.parentFile?.listFiles()?.firstOrNull { it.extension.lowercase() in setOf("png", "jpg", "jpeg") }
        }

    private companion object {
        const val MUSIC_DIR = "stubs/music"
        const val AUDIO = 1
        const val AUDIO_ROW = 2
        const val PLAYLISTS = 3
        const val PLAYLIST_ROW = 4
        const val MEMBERS = 5
        const val ALBUM_ART = 6
    }
}
