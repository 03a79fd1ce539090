/*
 * Maps an integer variant to one action on a SearchFragment: switching tabs, entering search mode,
 * choosing a detailed result filter, or clearing the recent searches of the current tab. Each
 * filter variant passes its matching chip view and DetailedSearchFilter value together, so the two
 * stay paired.
 */
package uk.quaritec.accord.ui.fragments

import android.view.View

class SearchTabClickListener(val fragment: SearchFragment, val variant: Int): View.OnClickListener {
    override fun onClick(view: View?) {
        // Variants 0 and 8 select the two tabs with true and false, 1 and 2 both enter search
        // mode, and 3 to 7 pick one filter each; any other value clears recent searches.
        when (variant) {
            //SearchFragment
            0 -> fragment.selectTab(true)
            //SearchFragment
            1 -> fragment.enterSearchMode()
            //SearchFragment
            2 -> fragment.enterSearchMode()
            //SearchFragment
            3 -> fragment.selectSearchFilter(fragment.filterTopResults, DetailedSearchFilter.TOP_RESULTS, true)
            //SearchFragment
            4 -> fragment.selectSearchFilter(fragment.filterArtists, DetailedSearchFilter.ARTISTS, true)
            //SearchFragment
            5 -> fragment.selectSearchFilter(fragment.filterAlbums, DetailedSearchFilter.ALBUMS, true)
            //SearchFragment
            6 -> fragment.selectSearchFilter(fragment.filterSongs, DetailedSearchFilter.SONGS, true)
            //SearchFragment
            7 -> fragment.selectSearchFilter(fragment.filterPlaylists, DetailedSearchFilter.PLAYLISTS, true)
            //SearchFragment
            8 -> fragment.selectTab(false)
            //SearchFragment - clear recent searches
            else -> {
                // The store follows the selected tab: online when isAppleTabSelected is true,
                // library otherwise.
                val store = if (fragment.isAppleTabSelected) fragment.recentSearchStoreOnline else fragment.recentSearchStoreLibrary
                // With nothing stored, the method returns early, so the rows and the section's
                // visibility stay as they are.
                if (store.isEmpty) return
                if (!store.isEmpty) {
                    store.clear()
                    // Saving after clearing keeps the emptied list persisted as well as in memory.
                    store.save()
                }
                // The rendered rows of the same tab are removed and the recent section is hidden,
                // so the screen matches the cleared store.
                if (fragment.isAppleTabSelected) fragment.recentlySearchedItemsOnline.removeAllViews() else fragment.recentlySearchedItemsLibrary.removeAllViews()
                fragment.setRecentSectionVisible(false, true)
            }
        }
    }
}
