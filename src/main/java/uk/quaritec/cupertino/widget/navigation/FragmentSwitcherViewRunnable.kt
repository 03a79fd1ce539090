/*
 * Applies a deferred container switch: it sets the view's active container and base fragment
 * index, then calls enforceSingleVisibleTopFragment once both are set, and every classId takes the
 * same path.
 */
package uk.quaritec.cupertino.widget.navigation

class FragmentSwitcherViewRunnable(
    private val view: FragmentSwitcherView,
    private val type: FragmentSwitcherView.ContainerType,
    private val index: Int,
    private val classId: Int
): Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                view.activeContainer = type
                view.currentBaseFragment = index
                view.enforceSingleVisibleTopFragment()
            }
            else -> {
                view.activeContainer = type
                view.currentBaseFragment = index
                view.enforceSingleVisibleTopFragment()
            }
        }
    }
}
