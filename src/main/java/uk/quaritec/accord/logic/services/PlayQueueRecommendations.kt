/*
 * Starts playback from the first page of a queue and, when a seed is given, then appends
 * recommendations in the background. The page is loaded on the IO dispatcher, while the player is
 * driven on the Main dispatcher. Any earlier job held in recommendationsJob is cancelled before
 * the new search is stored there.
 */
package uk.quaritec.accord.logic.services

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaBrowser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import uk.quaritec.accord.logic.player.LrcUtils
import uk.quaritec.accord.logic.player.Queue
import uk.quaritec.accord.logic.services.PlaybackService.RecommendationSeed
import uk.quaritec.accord.ui.adapters.browse.addItemsIfIdle
import uk.quaritec.accord.ui.adapters.browse.youtubeIdsOf

internal suspend fun PlaybackService.playQueueRecommendations(
    preloadItem: MediaItem?,
    queue: Queue,
    replaceRecommendations: Boolean,
    externalSeed: RecommendationSeed?,
    recommendationProvider: String?,
    player: MediaBrowser
) {
    // Prefetching only happens when an id can be read from the preload item's URI.
    val prefetchMediaId = LrcUtils.youtubeMediaIdFromUri(preloadItem?.localConfiguration?.uri)
    if (prefetchMediaId != null) {
        prefetchStreamUrl(prefetchMediaId)
    }

    val firstPage = withContext(Dispatchers.IO) {
        queue.nextPage()
    }
    val itemsSnapshot = firstPage.items
    // The page's index is clamped to the list, so an index of 7 on a 5-item page starts at 4; an
    // empty page uses 0.
    val mediaItemIndex = if (itemsSnapshot.isNotEmpty()) {
        firstPage.mediaItemIndex.coerceIn(0, itemsSnapshot.size - 1)
    } else 0
    // These are the page items other than the start item, capped at 50: a 60-item page starting at
    // index 3 leaves 59, of which the first 50 are kept.
    val otherItems = if (replaceRecommendations && itemsSnapshot.isNotEmpty()) {
        itemsSnapshot.toMutableList().apply {
            removeAt(mediaItemIndex)
        }.take(50)
    } else emptyList()

    withContext(Dispatchers.Main) {
        if (replaceRecommendations && itemsSnapshot.isNotEmpty()) {
            // the other items are handed to the recommendation search below
            player.setMediaItem(itemsSnapshot[mediaItemIndex])
        } else {
            // The whole page is played from the clamped index, with C.TIME_UNSET leaving the start
            // position to the player's default.
            player.setMediaItems(
                itemsSnapshot,
                mediaItemIndex,
                C.TIME_UNSET
            )
        }
        player.prepare()
        player.play()
    }

    // Recommendations are only searched for when an external seed exists and the first page was
    // not empty.
    if (externalSeed != null && firstPage.items.isNotEmpty()) {
        recommendationsJob?.cancel()
        recommendationsJob = scope.launch {
            val recommendations = recommendationsSearch(
                providerName = recommendationProvider,
                seed = externalSeed,
                player = player,
                initialQueueRecommendations = otherItems
            )
            withContext(Dispatchers.Main) {
                // What is queued meanwhile is not added twice.
                val queued = youtubeIdsOf(player)
                // Items are compared by the YouTube id read from their URI against the ids already
                // in the player.
                addItemsIfIdle(recommendations.filter { LrcUtils.youtubeMediaIdFromUri(it.localConfiguration?.uri) !in queued })
            }
        }
    }
}
