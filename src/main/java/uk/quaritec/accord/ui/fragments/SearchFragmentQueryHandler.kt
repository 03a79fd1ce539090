package uk.quaritec.accord.ui.fragments

import uk.quaritec.accord.ui.search.SearchQueryHandler

/**
 * Variant 0 sends online queries to updateOnlineQuery; any other variant sends them to
 * updateDetailedQuery. Library queries always go to updateLibraryQuery.
 */
class SearchFragmentQueryHandler(
    private val fragment: SearchFragment,
    private val variant: Int
): SearchQueryHandler {
    override fun setQuery(query: String) {
        when(variant) {
            0 -> {
                val library = fragment
                if (fragment.isAppleTabSelected) {
                    library.updateOnlineQuery(query, false)
                } else {
                    library.updateLibraryQuery(query, false)
                }
            }
            else -> {
                val library = fragment
                if (fragment.isAppleTabSelected) {
                    library.updateDetailedQuery(query)
                } else {
                    library.updateLibraryQuery(query, false)
                }
            }
        }
    }
}
