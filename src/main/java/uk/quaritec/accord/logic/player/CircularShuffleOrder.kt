package uk.quaritec.accord.logic.player

import androidx.media3.common.C
import androidx.media3.exoplayer.source.ShuffleOrder
import kotlin.random.Random

/** A shuffle order given as the list of item indices in play order; items added later go to its end. */
class CircularShuffleOrder(private val order: IntArray) : ShuffleOrder {
    /**
     * positions[i] is where index i sits in play order, so order must hold each of 0 until size
     * once. Example: order [2,0,1] gives positions [1,2,0].
     */
    private val positions = IntArray(order.size).also { positions -> order.forEachIndexed { i, index -> positions[index] = i } }

    override fun getLength() = order.size
    /**
     * The last item in play order has no next, and the first has no previous.
     */
    override fun getNextIndex(index: Int) = positions[index].let { if (it + 1 < order.size) order[it + 1] else C.INDEX_UNSET }
    override fun getPreviousIndex(index: Int) = positions[index].let { if (it > 0) order[it - 1] else C.INDEX_UNSET }
    override fun getLastIndex() = order.lastOrNull() ?: C.INDEX_UNSET
    override fun getFirstIndex() = order.firstOrNull() ?: C.INDEX_UNSET

    /**
     * Indices at or after the insertion point shift up, and the new items are appended in order.
     * Example: [1,0] with 1 inserted at 1 gives [2,0,1].
     */
    override fun cloneAndInsert(insertionIndex: Int, insertionCount: Int) = CircularShuffleOrder(
        order.map { if (it >= insertionIndex) it + insertionCount else it }.toIntArray() +
            IntArray(insertionCount) { insertionIndex + it }
    )

    /**
     * Drops the removed indices and shifts later ones down by the count removed. Example: [2,0,1]
     * minus 1 until 2 gives [1,0].
     */
    override fun cloneAndRemove(indexFrom: Int, indexToExclusive: Int) = CircularShuffleOrder(
        order.filter { it !in indexFrom until indexToExclusive }
            .map { if (it >= indexToExclusive) it - (indexToExclusive - indexFrom) else it }.toIntArray()
    )

    override fun cloneAndClear() = CircularShuffleOrder(IntArray(0))

    /** A saved shuffle order: [data] holds its indices, or is null when none was saved. */
    class Persistent(val data: IntArray?) {
        /** Makes the order for a queue of the given length: the saved one, or a new random one when [fresh] or the length differs. */
        fun shuffleFactory(fresh: Boolean): (Int) -> ShuffleOrder = { length ->
            val saved = data
            if (!fresh && saved != null && saved.size == length) CircularShuffleOrder(saved)
            else CircularShuffleOrder(IntArray(length) { it }.apply { shuffle(Random) })
        }
    }
}
