/*
 * Holds an artist row's cover and title views, found once by id so binding can set them directly.
 */
package uk.quaritec.accord.ui.adapters.browse

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import uk.quaritec.accord.preview.R

class ArtistViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val artistImage: ImageView = view.findViewById(R.id.cover)
    val artistName: TextView = view.findViewById(R.id.title)
}
