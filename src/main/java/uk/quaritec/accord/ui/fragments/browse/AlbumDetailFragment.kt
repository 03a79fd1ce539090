/*
 * Finds one library album in the reader's album flow and shows its songs through
 * AlbumTrackAdapter, whose rows also serve online song and album lists. The adapter diffs each new
 * list against a copy of the old one. A tap plays the list, plays artist top songs, or calls a
 * lambda, depending on what outer is.
 */
package uk.quaritec.accord.ui.fragments.browse

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import coil3.load
import kotlinx.coroutines.launch
import uk.dalletec.innertube.models.AlbumItem
import uk.dalletec.innertube.models.SongItem
import uk.quaritec.accord.Accord
import uk.quaritec.accord.logic.player.toMediaItem
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.fragments.SearchItemClickListener
import uk.quaritec.accord.ui.fragments.browse.OnlineAlbumDetailFragment.OnlineAlbumTrackRow
import uk.quaritec.accord.ui.fragments.browse.OnlineArtistAlbumsFragment.OnlineAlbumRow
import uk.quaritec.cupertino.widget.navigation.SwitcherPostponeFragment

/** An album of the library (`album_title`, `album_artist`, `album_id`) and its songs. */
class AlbumDetailFragment : SwitcherPostponeFragment() {

    /**
     * Created with the fragment as outer, so a tapped row plays the whole album from that row.
     */
    private val adapter = AlbumTrackAdapter(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val args = requireArguments()
        val title = args.getString("album_title").orEmpty()
        val artist = args.getString("album_artist")
        // album_id is only put when known.
        val albumId = if (args.containsKey("album_id")) args.getLong("album_id") else null
        val view = inflateListPage(inflater, container, title)
        // Rows here are library MediaItems, so the cast holds.
        adapter.onMenuClick = { anchor, item -> showSongMenu(anchor, item as MediaItem, null) }
        view.findViewById<RecyclerView>(R.id.list).adapter = adapter
        // Collected until the view is destroyed; each new album list finds the album again and
        // resubmits its songs.
        viewLifecycleOwner.lifecycleScope.launch {
            (requireActivity().application as Accord).reader.albumListFlow.collect { albums ->
                val album = albums.firstOrNull {
                    // The id decides when known; otherwise both title and album artist must match.
                    if (albumId != null) it.id == albumId else it.title == title && it.albumArtist == artist
                }
                // No match shows an empty list.
                adapter.submitItems(album?.songList.orEmpty())
            }
        }
        return view
    }

    /**
     * Rows of songs (library `MediaItem`s or catalogue `SongItem`s) or of catalogue albums; the online
     * album and artist pages share it. [outer] is the page the rows belong to, which plays a tapped
     * song with the whole list, or the lambda a tapped item is handed to.
     */
    class AlbumTrackAdapter(val outer: Any) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Holds AlbumItems, SongItems or MediaItems; submitItems replaces them.
         */
        val items = mutableListOf<Any>()

        /** Opens a song's menu; rows show their menu button only when it is set. */
        var onMenuClick: ((View, Any) -> Unit)? = null

        /** Updates only the rows that changed, compared by the diff callback for the items' type. */
        fun submitItems(newItems: List<Any>) {
            // A copy, since items is cleared below while the diff still reads the old rows.
            val oldItems = items.toList()
            // The first item picks the callback for the whole list, falling back to the old list's
            // first item when the new one is empty. Clearing a SongItem list therefore still diffs
            // with the song callback.
            val callback = when (newItems.firstOrNull() ?: oldItems.firstOrNull()) {
                is AlbumItem -> MediaItemDiffCallback.forAlbums
                is SongItem -> MediaItemDiffCallback.forSongs
                else -> MediaItemDiffCallback.forMediaItems
            }
            items.clear()
            items.addAll(newItems)
            // The diff runs on the calling thread, then sends only the changed rows' updates.
            DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize() = oldItems.size
                override fun getNewListSize() = items.size
                override fun areItemsTheSame(oldPosition: Int, newPosition: Int) =
                    callback.areItemsTheSame(oldItems[oldPosition], items[newPosition])
                override fun areContentsTheSame(oldPosition: Int, newPosition: Int) =
                    callback.areContentsTheSame(oldItems[oldPosition], items[newPosition])
            }).dispatchUpdatesTo(this)
        }

        override fun getItemCount() = items.size

        /**
         * AlbumItems get album rows; every other item gets a track row.
         */
        override fun getItemViewType(position: Int) = if (items[position] is AlbumItem) ALBUM else TRACK

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == ALBUM) OnlineAlbumRow.ViewHolder(inflater.inflate(R.layout.layout_online_album, parent, false))
            else OnlineAlbumTrackRow.ViewHolder(inflater.inflate(R.layout.layout_album_track, parent, false))
        }

        @Suppress("UNCHECKED_CAST")
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            if (item is AlbumItem) {
                holder as OnlineAlbumRow.ViewHolder
                holder.title.text = item.title
                // The year when known, else the artists joined by comma and space.
                holder.subtitle.text = item.year?.toString() ?: item.artists.orEmpty().joinToString { it.name }
                holder.cover.load(item.thumbnail)
                holder.itemView.setOnClickListener(SearchItemClickListener(16, this, item))
                return
            }
            holder as OnlineAlbumTrackRow.ViewHolder
            holder.title.text = if (item is SongItem) item.title else (item as MediaItem).mediaMetadata.title
            // A MediaItem's own track number when set, else the position plus one, so the third
            // SongItem shows 3.
            holder.trackNumber.text = ((item as? MediaItem)?.mediaMetadata?.trackNumber ?: (position + 1)).toString()
            holder.itemView.setOnClickListener {
                val outer = outer
                // OnlineArtistDetailFragment is checked before the general Fragment case. Other
                // fragments play the whole list, with SongItems turned into MediaItems, starting
                // at the tapped row.
                when (outer) {
                    is OnlineArtistDetailFragment -> outer.playTopSongs(holder.bindingAdapterPosition)
                    is Fragment -> outer.playSongs(items.map { if (it is SongItem) it.toMediaItem() else it as MediaItem },
                        holder.bindingAdapterPosition)
                    else -> (outer as (MediaItem) -> Unit)(item as MediaItem)
                }
            }
            // Read once per bind: the button shows only when a handler is set, and a handler set
            // later reaches a row only after it is bound again.
            val onMenuClick = onMenuClick
            holder.menuButton.visibility = if (onMenuClick == null) View.GONE else View.VISIBLE
            holder.menuButton.setOnClickListener { onMenuClick?.invoke(it, item) }
        }

        private companion object {
            /**
             * TRACK and ALBUM are the view types used by onCreateViewHolder.
             */
            const val TRACK = 0
            const val ALBUM = 1
        }
    }
}
