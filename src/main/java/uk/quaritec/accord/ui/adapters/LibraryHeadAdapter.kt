/*
 * Shows the library home's single header row. It also defines the section list, whose titles
 * BrowseAdapter binds, and the plain holder type that both adapters share.
 */
package uk.quaritec.accord.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import uk.quaritec.accord.preview.R

/** The head of the library home: its large title. The section rows below come from [BrowseAdapter]. */
class LibraryHeadAdapter : RecyclerView.Adapter<LibraryHeadAdapter.ViewHolder>() {

    /**
     * titleRes is the string that BrowseAdapter shows for each section. The row order comes from
     * the list passed to BrowseAdapter, not from this order.
     */
    enum class SectionType(@StringRes val titleRes: Int) {
        PLAYLISTS(R.string.section_playlists),
        ARTISTS(R.string.section_artists),
        ALBUMS(R.string.section_albums),
        SONGS(R.string.section_songs)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * There is always exactly one row.
     */
    override fun getItemCount() = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_library_head, parent, false))

    /**
     * The header's content comes entirely from its layout, so there is nothing to bind.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {}
}
