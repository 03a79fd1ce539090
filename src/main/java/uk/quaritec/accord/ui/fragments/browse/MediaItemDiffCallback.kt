/*
 * Compares list items for DiffUtil. The classId chooses which type each item is cast to and which
 * fields decide identity and equality. The companion holds one shared callback for each classId in
 * use.
 */
package uk.quaritec.accord.ui.fragments.browse

import androidx.media3.common.MediaItem
import androidx.recyclerview.widget.DiffUtil
import uk.dalletec.innertube.models.AlbumItem
import uk.dalletec.innertube.models.SongItem

class MediaItemDiffCallback(private val classId: Int) :
    DiffUtil.ItemCallback<Any>() {
    /**
     * Identity uses mediaId for classId 0 and 1, and id for 2 and 3. Any other classId is treated
     * as SongItem, and an item of another type throws ClassCastException on the cast.
     */
    override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean = when (classId) {
        0 -> (oldItem as MediaItem).mediaId == (newItem as MediaItem).mediaId
        1 -> (oldItem as MediaItem).mediaId == (newItem as MediaItem).mediaId
        2 -> (oldItem as AlbumItem).id == (newItem as AlbumItem).id
        3 -> (oldItem as SongItem).id == (newItem as SongItem).id
        else -> (oldItem as SongItem).id == (newItem as SongItem).id
    }

    /**
     * Content checks use each type's equals, so DiffUtil reports a change only when that returns
     * false.
     */
    override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean = when (classId) {
        0 -> oldItem as MediaItem == newItem as MediaItem
        1 -> oldItem as MediaItem == newItem as MediaItem
        2 -> oldItem as AlbumItem == newItem as AlbumItem
        3 -> oldItem as SongItem == newItem as SongItem
        else -> oldItem as SongItem == newItem as SongItem
    }

    companion object {
        @kotlin.jvm.JvmField
        val instance1 = MediaItemDiffCallback(
            1
        )
        @kotlin.jvm.JvmField
        val forMediaItems = MediaItemDiffCallback(
            0
        )
        @kotlin.jvm.JvmField
        val forAlbums = MediaItemDiffCallback(
            2
        )
        @kotlin.jvm.JvmField
        val forSongs = MediaItemDiffCallback(
            3
        )
    }
}
