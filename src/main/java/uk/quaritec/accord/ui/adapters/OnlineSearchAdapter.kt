/*
 * Shows mixed search results (songs, albums, artists and playlists) in a RecyclerView, with one
 * layout and view holder for each kind. submitList diffs the old rows against the new ones, swaps
 * the backing list and then sends the changes to the view. getItemViewType turns each item into an
 * integer code, onCreateViewHolder uses that code to pick a layout, and onBindViewHolder casts the
 * holder back by the item's class, so these three methods must stay in step. A tap on any row goes
 * to onItemClickListener, and only song rows wire their menu button to onSongMenuClickListener.
 */
package uk.quaritec.accord.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import coil3.load
import coil3.request.crossfade
import com.google.android.material.button.MaterialButton
import java.util.Objects
import uk.dalletec.innertube.models.AlbumItem
import uk.dalletec.innertube.models.ArtistItem
import uk.dalletec.innertube.models.PlaylistItem
import uk.dalletec.innertube.models.SongItem
import uk.dalletec.innertube.models.YTItem
import uk.quaritec.accord.preview.R

class OnlineSearchAdapter(val onItemClickListener: (item: YTItem) -> Unit = {}, val onSongMenuClickListener: (SongItem, View) -> Unit = { _, _ -> }) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){ //todo YTItem menu click listener
    private var items: MutableList<YTItem> = mutableListOf()

    fun submitList(list: List<YTItem>) {
        // The diff is calculated here while items still holds the old rows, because calculateDiff
        // finishes before items is cleared on the following lines.
        val diffCallback = GenreDiffCallback(items, list, 5)
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        items.clear()
        items.addAll(list)
        // Updates are dispatched only after the list swap, so getItemCount and onBindViewHolder
        // already see the new rows when RecyclerView applies the changes.
        diffResult.dispatchUpdatesTo(this)
    }

    class SongViewHolder(view: View): RecyclerView.ViewHolder(view){
        val cover: ImageView = view.findViewById(R.id.cover)
        val title: TextView = view.findViewById(R.id.title)
        val subtitle: TextView = view.findViewById(R.id.subtitle)
        val menuButton: MaterialButton = view.findViewById(R.id.menu_btn)
    }
    class AlbumViewHolder(view: View): RecyclerView.ViewHolder(view){
        val cover: ImageView = view.findViewById(R.id.cover)
        val title: TextView = view.findViewById(R.id.title)
        val subtitle: TextView = view.findViewById(R.id.subtitle)
    }
    // Reuses the cover and title view ids but exposes them as image and name.
    class ArtistViewHolder(view: View): RecyclerView.ViewHolder(view){
        val image: ImageView = view.findViewById(R.id.cover)
        val name: TextView = view.findViewById(R.id.title)
        val subtitle: TextView = view.findViewById(R.id.subtitle)
        // The artist layout may not contain a menu button
        val menuButton: MaterialButton? = view.findViewById(R.id.menu_btn)
    }
    class PlaylistViewHolder(view: View): RecyclerView.ViewHolder(view){
        val cover: ImageView = view.findViewById(R.id.cover)
        val title: TextView = view.findViewById(R.id.title)
        val subtitle: TextView = view.findViewById(R.id.subtitle)
    }

    override fun getItemViewType(position: Int): Int {
        // Codes 1 to 3 must match the branches in onCreateViewHolder. SongItem and any other
        // YTItem type fall through to 0, which gets the song layout.
        return when(items[position]){
            is ArtistItem -> 1
            is AlbumItem -> 2
            is PlaylistItem -> 3
            else -> 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            0 -> {
                val view = layoutInflater.inflate(R.layout.layout_online_song, parent, false)
                SongViewHolder(Objects.requireNonNull(view))
            }
            1 -> {
                val view = layoutInflater.inflate(R.layout.layout_artist_item, parent, false)
                ArtistViewHolder(Objects.requireNonNull(view))
            }
            2 -> {
                val view = layoutInflater.inflate(R.layout.layout_online_album, parent, false)
                AlbumViewHolder(Objects.requireNonNull(view))
            }
            3 -> {
                val view = layoutInflater.inflate(R.layout.layout_online_playlist, parent, false)
                PlaylistViewHolder(Objects.requireNonNull(view))
            }

            else -> {
                val view = layoutInflater.inflate(R.layout.layout_online_song, parent, false)
                SongViewHolder(Objects.requireNonNull(view))
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val currentItem = items[position]

        // The listener is set again on every bind because holders are recycled. It captures the
        // item at this position, not the holder.
        holder.itemView.setOnClickListener {
            onItemClickListener(currentItem)
        }

        when (currentItem) {
            is SongItem -> {
                // This cast holds because a SongItem maps to type 0, and type 0 always inflates a
                // SongViewHolder.
                holder as SongViewHolder

                holder.title.text = currentItem.title
                // For example, artists named A and B produce the text "A, B".
                holder.subtitle.text = currentItem.artists.joinToString(", ") { it.name }

                holder.cover.load(currentItem.thumbnail) { crossfade(true) }
                holder.menuButton.setOnClickListener {
                    onSongMenuClickListener(currentItem, it)
                }
            }

            is AlbumItem -> {
                holder as AlbumViewHolder

                holder.title.text = currentItem.title

                // The album string resource is used only when artists is null. An empty list gives
                // empty text instead.
                holder.subtitle.text =
                    currentItem.artists?.joinToString(", ") { it.name }
                        ?: holder.itemView.context.getString(R.string.Album)

                holder.cover.load(currentItem.thumbnail) { crossfade(true) }
            }

            is ArtistItem -> {
                holder as ArtistViewHolder

                holder.name.text = currentItem.title
                holder.subtitle.text =
                    holder.itemView.context.getString(R.string.library_head_artist)
                holder.subtitle.visibility = View.VISIBLE
                holder.image.load(currentItem.thumbnail) { crossfade(true) }
                // The safe call skips this line when the layout has no menu button, so artist rows
                // never show a menu.
                holder.menuButton?.visibility = View.GONE
            }

            is PlaylistItem -> {
                holder as PlaylistViewHolder

                holder.title.text = currentItem.title
                // A playlist with no author shows the playlist heading string instead of a name.
                holder.subtitle.text = currentItem.author?.name
                    ?: holder.itemView.context.getString(R.string.library_head_playlist)

                holder.cover.load(currentItem.thumbnail) { crossfade(true) }
            }

            else -> {}
        }
    }

    // The count changes only through submitList, because items is private and never reassigned.
    override fun getItemCount(): Int = items.size

}
