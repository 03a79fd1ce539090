/*
 * Models the targets a tap can lead to as a sealed, serializable hierarchy, and kotlinx picks the
 * subclass whose SerialName matches the discriminator. A discriminator with no matching subclass
 * fails the decode of the whole reply. So each kind that can arrive needs a subclass here, even
 * though only browse and watch are turned into items.
 */
package uk.dalletec.innertube.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where a tap on an item, button or menu entry leads; "type" names the kind on the wire. */
@Serializable
sealed class Endpoint

@Serializable
@SerialName("browse")
data class BrowseEndpoint(val browseId: String, val params: String? = null, val pageType: String? = null) : Endpoint() {
    /**
     * These are the pageType values that toYTItem turns into album, artist and playlist items; any
     * other value yields no item.
     */
    companion object {
        const val ALBUM = "MUSIC_PAGE_TYPE_ALBUM"
        const val ARTIST = "MUSIC_PAGE_TYPE_ARTIST"
        const val PLAYLIST = "MUSIC_PAGE_TYPE_PLAYLIST"
    }
}

@Serializable
@SerialName("watch")
data class WatchEndpoint(val videoId: String, val playlistId: String? = null) : Endpoint()

@Serializable
@SerialName("search")
data class SearchEndpoint(val query: String, val params: String? = null) : Endpoint()

@Serializable
@SerialName("url")
data class UrlEndpoint(val url: String) : Endpoint()

@Serializable
@SerialName("queueAdd")
data class QueueAddEndpoint(val videoId: String) : Endpoint()

@Serializable
@SerialName("feedback")
data class FeedbackEndpoint(val feedbackToken: String) : Endpoint()

@Serializable
@SerialName("shareEntity")
data class ShareEntityEndpoint(val serializedShareEntity: String) : Endpoint()

/**
 * Holds two further endpoints, each decoded the same polymorphic way.
 */
@Serializable
@SerialName("toggledService")
data class ToggledServiceEndpoint(val defaultServiceEndpoint: Endpoint, val toggledServiceEndpoint: Endpoint) : Endpoint()

@Serializable
@SerialName("defaultService")
data class DefaultServiceEndpoint(val subscribeEndpoint: SubscribeEndpoint) : Endpoint() {
    @Serializable
    @SerialName("subscribe")
    data class SubscribeEndpoint(val channelIds: List<String>) : Endpoint()
}
