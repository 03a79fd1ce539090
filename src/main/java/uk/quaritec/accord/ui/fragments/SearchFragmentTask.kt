package uk.quaritec.accord.ui.fragments

import android.view.View

// kind 0 hides the detailed results, 1 focuses the detailed search, anything else hides the recent searches
class SearchFragmentTask(val fragment: SearchFragment, val kind: Int): Runnable {
	/**
	 * Runs after a hide animation or a delay to finish the visible state.
	 */
	override fun run() {
		when (kind) {
			0 -> {
				fragment.detailedResultsContainer.visibility = View.GONE
				// Resetting the offset leaves the content unshifted the next time it is shown.
				fragment.detailedResultsContent.translationY = 0f
			}
			1 -> {
				// Search may have collapsed during the delay, so focus is only taken while it is
				// still expanded.
				if (fragment.isSearchExpanded) {
					fragment.focusDetailedSearch()
				}
			}
			else -> {
				fragment.recentSearchContainer.visibility = View.GONE
				fragment.recentSearchContent.translationY = 0f
			}
		}
	}
}
