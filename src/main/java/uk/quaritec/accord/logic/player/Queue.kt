package uk.quaritec.accord.logic.player

import androidx.media3.common.MediaItem

/** A list to play from [startIndex], handed to the player a page at a time so that a long list doesn't go over in one call. */
class Queue(private val items: List<MediaItem>, private val startIndex: Int) {
    class Page(val items: List<MediaItem>, val mediaItemIndex: Int)

    // The first page is the one that holds the start item.
    private var next = startIndex.coerceAtLeast(0) / PAGE_SIZE * PAGE_SIZE

    /**
     * Pages run forward from the start page and are empty once past the end. Example: startIndex
     * 1200 gives items 1000 to 1499 with mediaItemIndex 200.
     */
    fun nextPage(): Page {
        val from = next.coerceAtMost(items.size)
        next = (from + PAGE_SIZE).coerceAtMost(items.size)
        return Page(items.subList(from, next), startIndex - from)
    }

    private companion object {
        const val PAGE_SIZE = 500
    }
}
