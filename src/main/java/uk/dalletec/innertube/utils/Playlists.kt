package uk.dalletec.innertube.utils

import android.content.Context
import java.io.File
import uk.dalletec.innertube.pages.NextPage

/** Appends song files to a playlist file. */
fun addToPlaylist(context: Context, playlist: File, songs: List<File>) {
    // Rewrites the whole file: the existing entries come first, then the songs, and duplicates are
    // kept.
    NextPage.write(context, playlist, NextPage.readPrivatePlaylistEntries(playlist).map(::File) + songs)
}
