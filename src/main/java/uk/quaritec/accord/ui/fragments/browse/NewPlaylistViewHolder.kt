/*
 * Holds the divider of the new-playlist row, looked up once when the holder is built.
 */
package uk.quaritec.accord.ui.fragments.browse

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import uk.quaritec.accord.preview.R

class NewPlaylistViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val divider: View = view.findViewById(R.id.divider)
}
