/*
 * Shows the picker rows held in items and chooses a layout by row kind. Each tapped row is passed
 * with its view and current position to the click callback.
 */
package uk.quaritec.accord.ui.fragments.browse

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil3.load
import coil3.request.error
import coil3.request.fallback
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.fragments.browse.AddToPlaylistFragment.AddToPlaylistRow

/** The playlist picker's rows: the new-playlist row, then one row a playlist. A tap hands the row to [onClickListener]. */
class AddToPlaylistAdapter(
    private val onClickListener: (Any?, View, Int) -> Unit,
    // The picker's rows have no more button; the picker hands this in as a cancel.
    @Suppress("UNUSED_PARAMETER") onMoreClickListener: (Any?, View, Int) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Public and mutable; no method here changes it, so whoever edits it must notify the adapter.
     */
    val items = mutableListOf<AddToPlaylistRow>()

    override fun getItemCount() = items.size

    /**
     * View type 0 is the new-playlist row and 1 a playlist row; onCreateViewHolder inflates by the
     * same numbers.
     */
    override fun getItemViewType(position: Int) = if (items[position] is AddToPlaylistRow.NewPlaylist) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 0) NewPlaylistViewHolder(inflater.inflate(R.layout.layout_new_playlist_item, parent, false))
        else PlaylistViewHolder(inflater.inflate(R.layout.layout_playlist_item, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The last row hides its divider, so a list of the new row and two playlists shows
        // dividers under the first two.
        val last = position == items.lastIndex
        when (val row = items[position]) {
            AddToPlaylistRow.NewPlaylist -> (holder as NewPlaylistViewHolder).divider.visibility = if (last) View.GONE else View.VISIBLE
            is AddToPlaylistRow.PlaylistRow -> with(holder as PlaylistViewHolder) {
                title.text = row.item.title
                // A resource icon wins over artwork; a failed or null artwork load shows the
                // default cover.
                if (row.item.iconRes != null) cover.setImageResource(row.item.iconRes)
                else cover.load(row.item.artworkUri) { error(R.drawable.default_cover); fallback(R.drawable.default_cover) }
                favoriteMarker.visibility = View.GONE
                chevron.visibility = View.GONE
                divider.visibility = if (last) View.GONE else View.VISIBLE
            }
        }
        // The position is read at tap time, not bind time, so a row moved since binding still
        // reports its current item.
        holder.itemView.setOnClickListener { onClickListener(items[holder.bindingAdapterPosition], it, holder.bindingAdapterPosition) }
    }
}
