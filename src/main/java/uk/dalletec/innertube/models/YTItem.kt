/*
 * Holds decoded grid items in the shapes that lists show. All four kinds share id, title and
 * thumbnail through the sealed base, so a when over YTItem covers every case. Unlike the response
 * models, these types are not serializable.
 */
package uk.dalletec.innertube.models

import kotlinx.serialization.Serializable

/** A catalogue entry as the app shows it: a song, album, artist or playlist. */
sealed class YTItem {
    abstract val id: String
    abstract val title: String
    abstract val thumbnail: String
}

@Serializable
data class Artist(val name: String, val id: String? = null)

@Serializable
data class Album(val name: String, val id: String)

/**
 * id holds the watch endpoint's video id.
 */
data class SongItem(
    override val id: String,
    override val title: String,
    val artists: List<Artist>,
    val album: Album?,
    override val thumbnail: String,
    val musicVideoType: String? = null,
    val duration: Int? = null,
) : YTItem()

data class AlbumItem(
    val browseId: String,
    override val title: String,
    val artists: List<Artist>?,
    val year: Int?,
    override val thumbnail: String,
) : YTItem() {
    /**
     * An album's id is its browse id, so the two never differ.
     */
    override val id: String get() = browseId
}

data class ArtistItem(
    override val id: String,
    override val title: String,
    override val thumbnail: String,
) : YTItem()

data class PlaylistItem(
    override val id: String,
    override val title: String,
    val author: Artist?,
    override val thumbnail: String,
) : YTItem()

data class SearchSuggestions(val queries: List<String>, val recommendedItems: List<YTItem>)
