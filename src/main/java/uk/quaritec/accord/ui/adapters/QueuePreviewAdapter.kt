/*
 * Shows the titles of items, one TextView per row built in code. Callers edit items directly and
 * must notify the adapter themselves, because nothing here calls notify.
 */
package uk.quaritec.accord.ui.adapters

import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.recyclerview.widget.RecyclerView

/** The player's queue, one title a row. */
class QueuePreviewAdapter : RecyclerView.Adapter<QueuePreviewAdapter.ViewHolder>() {

    /**
     * Callers mutate this list. The adapter neither copies it nor watches it.
     */
    val items = mutableListOf<MediaItem>()

    class ViewHolder(val title: TextView) : RecyclerView.ViewHolder(title)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // This converts 12 dp to whole pixels for the top and bottom padding: a density of 2.75
        // gives 33 px.
        val padding = (12 * parent.resources.displayMetrics.density).toInt()
        return ViewHolder(TextView(parent.context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            setPadding(0, padding, 0, padding)
        })
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A null title shows an empty row.
        holder.title.text = items[position].mediaMetadata.title
    }

    override fun getItemCount() = items.size
}
