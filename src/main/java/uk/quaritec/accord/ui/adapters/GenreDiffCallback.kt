/*
 * Works out for RecyclerView's DiffUtil which rows of an untyped old list and new list are the
 * same entry, choosing the comparison by classId. The ids are 0 for genres by id, 1 for library
 * search items by a built string key, 2 for artist items by name, 3 for playlist rows by key, 4
 * for album items by id, and any other value for YTItems by class and id. Every classId reports
 * plain list sizes and compares contents with equals. Both lists must hold the type that classId
 * expects, or the casts throw ClassCastException.
 */
package uk.quaritec.accord.ui.adapters

import androidx.recyclerview.widget.DiffUtil
import uk.dalletec.innertube.models.AlbumItem
import uk.dalletec.innertube.models.YTItem
import uk.quaritec.accord.ui.adapters.browse.ArtistItem
import uk.quaritec.accord.ui.adapters.browse.PlaylistAdapter
import uk.quaritec.libphonograph.items.Genre

class GenreDiffCallback(
    val oldList: List<*>,
    val newList: List<*>,
    val classId: Int,
) : DiffUtil.Callback() {

    companion object {
        /**
         * Builds a key with a kind prefix, so a song and an album that both have id 5 give
         * "song:5" and "album:5" and never match.
         */
        @JvmStatic
        fun itemKey(item: LibrarySearchAdapter.Item): String = when (item) {
            is LibrarySearchAdapter.Item.Song -> {
                val mi = item.mediaItem
                // 优先 mediaId；为空则用 URI；再不行用 MediaItem 的哈希
                val id = when {
                    mi.mediaId.isNotBlank() -> mi.mediaId
                    mi.localConfiguration?.uri?.toString() != null -> mi.localConfiguration?.uri?.toString()
                    else -> mi.hashCode().toString()
                }
                "song:$id"
            }
            is LibrarySearchAdapter.Item.AlbumItem -> {
                // Falls back from id to title to hashCode, so two untitled albums without ids
                // match only when their hashes agree.
                val id = item.album.id?.toString()
                    ?: item.album.title
                    ?: item.album.hashCode().toString()
                "album:$id"
            }
            is LibrarySearchAdapter.Item.ArtistItem -> {
                val id = item.artist.id?.toString()
                    ?: item.artist.title
                    ?: item.artist.hashCode().toString()
                "artist:$id"
            }
            is LibrarySearchAdapter.Item.PlaylistItem -> {
                val id = item.playlist.id?.toString()
                    ?: item.playlist.title
                    ?: item.playlist.hashCode().toString()
                // The concrete class name is part of the key, so two playlist types sharing an id
                // stay distinct.
                val kind = item.playlist::class.java.simpleName
                "playlist:$kind:$id"
            }
        }
    }

    /**
     * Takes classId first and delegates to the primary constructor with the arguments reordered.
     */
    constructor(
        classId: Int,
        oldList: MutableList<*>,
        newList: MutableList<*>
    ) : this(oldList, newList, classId)

    /**
     * Every classId gives the same size.
     */
    override fun getOldListSize(): Int = when(classId) {
        0 -> oldList.size
        1 -> oldList.size
        2 -> oldList.size
        3 -> oldList.size
        4 -> oldList.size
        else -> oldList.size
    }

    override fun getNewListSize(): Int = when(classId) {
        0 -> newList.size
        1 -> newList.size
        2 -> newList.size
        3 -> newList.size
        4 -> newList.size
        else -> newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return when(classId) {
            0 -> {
                (oldList[oldItemPosition] as Genre).id == (newList[newItemPosition] as Genre).id
            }
            1 -> {
                val oldItem = oldList[oldItemPosition] as LibrarySearchAdapter.Item
                val newItem = newList[newItemPosition] as LibrarySearchAdapter.Item
                itemKey(oldItem) == itemKey(newItem)
            }
            2 -> {
                (oldList[oldItemPosition] as ArtistItem).name == (newList[newItemPosition] as ArtistItem).name
            }
            // If the old item is a PlaylistRow, the new item must be one too, or the cast below
            // throws.
            3 -> {
                // The playlist picker's rows and the queue's items have no key; they match when equal.
                val oldRow = oldList[oldItemPosition] as? PlaylistAdapter.PlaylistRow
                    ?: return oldList[oldItemPosition] == newList[newItemPosition]
                val newRow = newList[newItemPosition] as PlaylistAdapter.PlaylistRow
                oldRow.key == newRow.key
            }
            4 -> {
                (oldList[oldItemPosition] as AlbumItem).id == (newList[newItemPosition] as AlbumItem).id
            }
            else -> {
                // Both items must be non-null. Checking the class first keeps two YTItem kinds
                // with the same id from being treated as one row.
                oldList[oldItemPosition]!!.javaClass == newList[newItemPosition]!!.javaClass &&
                (oldList[oldItemPosition] as YTItem).id == (newList[newItemPosition] as YTItem).id
            }
        }        
    }

    /**
     * Uses equals in every case, so data classes such as ArtistItem compare all their fields,
     * including track lists.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return when(classId) {
            0 -> oldList[oldItemPosition] == newList[newItemPosition]
            1 -> oldList[oldItemPosition] == newList[newItemPosition]
            2 -> oldList[oldItemPosition] == newList[newItemPosition]
            3 -> oldList[oldItemPosition] == newList[newItemPosition]
            4 -> oldList[oldItemPosition] == newList[newItemPosition]
            else -> oldList[oldItemPosition] == newList[newItemPosition]
        }
    }
}
