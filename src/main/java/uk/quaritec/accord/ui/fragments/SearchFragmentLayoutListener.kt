/*
 * Runs one SearchFragment action on the next layout pass of the view it is registered on: variant
 * 0 updates the tab indicator without animation flag, 1 starts the enter animation, 2 the exit
 * animation, and any other value selects the top-results filter.
 */
package uk.quaritec.accord.ui.fragments

import android.view.View

class SearchFragmentLayoutListener(
    private val fragment: SearchFragment,
    private val variant: Int
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        when (variant) {
            0 -> {
                // Each branch detaches the listener before acting, so one registration fires only
                // once.
                v.removeOnLayoutChangeListener(this)
                fragment.updateTabIndicator(false)
            }
            1 -> {
                v.removeOnLayoutChangeListener(this)
                fragment.startEnterAnimation()
            }
            2 -> {
                v.removeOnLayoutChangeListener(this)
                fragment.startExitAnimation()
            }
            else -> {
                v.removeOnLayoutChangeListener(this)
                fragment.selectSearchFilter(
                    fragment.filterTopResults,
                    DetailedSearchFilter.TOP_RESULTS,
                    false
                )
            }
        }
    }
}
