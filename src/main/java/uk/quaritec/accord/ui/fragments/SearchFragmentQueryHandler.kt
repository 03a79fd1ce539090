/*
 * Sends a typed query to the SearchFragment: with the Apple tab selected, variant 0 updates the
 * online query and any other variant the detailed query; otherwise every variant updates the
 * library query.
 */
package uk.quaritec.accord.ui.fragments

import uk.quaritec.accord.ui.search.SearchQueryHandler

class SearchFragmentQueryHandler(
    private val fragment: SearchFragment,
    private val variant: Int
): SearchQueryHandler {
    override fun setQuery(query: String) {
        when(variant) {
            0 -> {
                if (fragment.isAppleTabSelected) {
                    fragment.updateOnlineQuery(query, false)
                } else {
                    fragment.updateLibraryQuery(query, false)
                }
            }
            else -> {
                if (fragment.isAppleTabSelected) {
                    fragment.updateDetailedQuery(query)
                } else {
                    fragment.updateLibraryQuery(query, false)
                }
            }
        }
    }
}
