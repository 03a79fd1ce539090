/*
 * Holds a row's image view, looked up once by id so binding can reuse it.
 */
package uk.quaritec.accord.ui.adapters

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import uk.quaritec.accord.preview.R

class SearchViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val imageView: ImageView = view.findViewById<ImageView>(R.id.imageView)
}
