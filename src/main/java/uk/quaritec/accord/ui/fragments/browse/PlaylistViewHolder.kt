/*
 * Caches a playlist row's child views, each found by id once when the holder is created, so
 * binding can reuse them without repeated lookups. Each id must exist in the inflated layout, or
 * assigning the missing view to its non-null field throws.
 */
package uk.quaritec.accord.ui.fragments.browse

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import uk.quaritec.accord.preview.R

class PlaylistViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val favoriteMarker: View = view.findViewById(R.id.favorite_marker)
    val coverCard: MaterialCardView = view.findViewById(R.id.cover_card)
    val cover: ImageView = view.findViewById(R.id.cover)
    val title: TextView = view.findViewById(R.id.title)
    val chevron: View = view.findViewById(R.id.chevron)
    val divider: View = view.findViewById(R.id.divider)
}
