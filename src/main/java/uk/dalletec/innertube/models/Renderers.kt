/*
 * Mirrors the JSON the catalogue returns, for kotlinx to decode, and the defaults let absent
 * fields decode as empty lists or null. A grid item's title and navigation endpoint have no
 * default, so an item missing either one fails the whole reply. BrowseResponse,
 * SearchSummaryResponse, SearchSuggestionsResponse and PlayerResponse are the top-level replies
 * that YouTube decodes, and the other types nest inside them.
 */
package uk.dalletec.innertube.models

import kotlinx.serialization.Serializable

/** A titled row of items, as search results, album tracks and artist sections arrive. */
@Serializable
data class GridRenderer(
    val title: String? = null,
    val items: List<Item> = emptyList(),
    val moreButton: Button? = null,
    val continuation: Continuation? = null,
) {
    /** One catalogue entry; its navigation endpoint tells which kind it is. */
    @Serializable
    data class Item(
        val title: String,
        val navigationEndpoint: Endpoint,
        val thumbnail: String = "",
        val artists: List<Artist> = emptyList(),
        val album: Album? = null,
        val year: Int? = null,
        val duration: Int? = null,
        val musicVideoType: String? = null,
        val menu: Menu? = null,
    )
}

/**
 * Its token is what artistItemsContinuation sends to fetch the next page.
 */
@Serializable
data class Continuation(val token: String)

@Serializable
data class Button(val text: String, val endpoint: Endpoint)

@Serializable
data class Menu(val menuRenderer: MenuRenderer) {
    @Serializable
    data class MenuRenderer(val items: List<Item> = emptyList(), val topLevelButtons: List<TopLevelButton> = emptyList()) {
        @Serializable
        data class Item(val text: String, val endpoint: Endpoint)

        @Serializable
        data class TopLevelButton(val button: Button)
    }
}

/** A search summary shelf; the first one holds the top result. */
@Serializable
data class MusicCardShelfRenderer(val title: String, val contents: List<Content> = emptyList()) {
    @Serializable
    data class Content(val item: GridRenderer.Item)
}

/**
 * The header is an item whose navigation endpoint decides whether album or artist accepts it; the
 * contents are the grids below it.
 */
@Serializable
data class BrowseResponse(val header: GridRenderer.Item? = null, val contents: List<GridRenderer> = emptyList())

@Serializable
data class SearchSummaryResponse(val contents: List<MusicCardShelfRenderer> = emptyList())

@Serializable
data class SearchSuggestionsResponse(val queries: List<SearchEndpoint> = emptyList(), val items: List<GridRenderer.Item> = emptyList())

/**
 * status has no default, so a reply without it fails to decode.
 */
@Serializable
data class PlayerResponse(val status: String, val reason: String? = null, val streamingData: UrlEndpoint? = null)
