/*
 * Lists the library sections it is given, in the given order. Each row shows the section's title
 * string in LibraryHeadAdapter's holder type. A tap builds a fresh page for that section and
 * pushes it onto the current stack of MainActivity's fragment switcher, so context must be a
 * MainActivity.
 */
package uk.quaritec.accord.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.MainActivity
import uk.quaritec.accord.ui.fragments.browse.AlbumsFragment
import uk.quaritec.accord.ui.fragments.browse.ArtistsFragment
import uk.quaritec.accord.ui.fragments.browse.PlaylistsFragment
import uk.quaritec.accord.ui.fragments.browse.SongFragment

/** One row for each library section; a tap opens the section's page. */
class BrowseAdapter(val context: Context, val browseList: List<LibraryHeadAdapter.SectionType>) :
    RecyclerView.Adapter<LibraryHeadAdapter.ViewHolder>() {

    /**
     * There is one row for each entry of browseList.
     */
    override fun getItemCount() = browseList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LibraryHeadAdapter.ViewHolder {
        val holder = LibraryHeadAdapter.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_library_section, parent, false))
        // The listener is set once per holder. It reads bindingAdapterPosition at tap time, so a
        // recycled holder opens the section it currently shows.
        holder.itemView.setOnClickListener {
            val fragment = sectionPage(browseList[holder.bindingAdapterPosition]) ?: return@setOnClickListener
            (context as MainActivity).fragmentSwitcherView.addFragmentToCurrentStack(fragment)
        }
        return holder
    }

    override fun onBindViewHolder(holder: LibraryHeadAdapter.ViewHolder, position: Int) {
        // Binding only sets the title text. The click behavior comes from the holder.
        holder.itemView.findViewById<TextView>(R.id.section_title).setText(browseList[position].titleRes)
    }

    /**
     * Each call returns a new fragment, so each tap opens a fresh page.
     */
    private fun sectionPage(section: LibraryHeadAdapter.SectionType): Fragment? = when (section) {
        LibraryHeadAdapter.SectionType.PLAYLISTS -> PlaylistsFragment()
        LibraryHeadAdapter.SectionType.ARTISTS -> ArtistsFragment()
        LibraryHeadAdapter.SectionType.ALBUMS -> AlbumsFragment()
        LibraryHeadAdapter.SectionType.SONGS -> SongFragment()
    }
}
