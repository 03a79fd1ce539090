/*
 * Runs once, on the first layout after it is attached, to put the switcher's base fragments in
 * place. It checks that the fragments and tags line up and that the tags are distinct. It then
 * gives each fragment an empty sub-stack and adds every fragment to the default container in one
 * transaction. All fragments start hidden except the first, and the append container is parked
 * off-screen to the right.
 */
package uk.quaritec.cupertino.widget.navigation

import android.view.View
import androidx.fragment.app.Fragment
import uk.quaritec.accord.ui.MainActivity

internal class SetupLayoutChangeListener(
        private val switcher: FragmentSwitcherView, internal val fragmentList: MutableList<Fragment>, internal val tags: MutableList<String>,
        internal val activity: MainActivity) : View.OnLayoutChangeListener {
    override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Detaching first makes later layout passes skip this setup, so fragments are not added
        // twice; a null view throws here.
        view!!.removeOnLayoutChangeListener(this)
        val baseFragments = switcher.baseFragments
        if (switcher.firstRun) {
            if (fragmentList.size != tags.size) throw IllegalArgumentException("Fragment count should match tag count")
            // Distinct tags are checked by set size, e.g. tags a, b, a give a set of 2 against 3,
            // so this throws.
            if(tags.toSet().toList().size != tags.size) throw IllegalArgumentException("Tags should be unique")

            switcher.fragmentManager = activity.supportFragmentManager
            baseFragments.clear()
            baseFragments.addAll(fragmentList)
            // Sub-stacks stay index-aligned with baseFragments, one per base fragment.
            for (i in baseFragments.indices) {
                switcher.subFragmentStack.add(arrayListOf())
            }
            val fragmentManager = switcher.fragmentManager
            val backStackRecord = fragmentManager.beginTransaction()
            for ((fragmentIndex, fragment) in baseFragments.withIndex()) {
                backStackRecord.add(switcher.getContainer(FragmentSwitcherView.ContainerType.DEFAULT_CONTAINER).id,
                        fragment, tags[fragmentIndex])
                backStackRecord.hide(fragment)
            }
            // The first fragment is the one left visible; an empty fragment list fails here with
            // an index error.
            backStackRecord.show(baseFragments[0])
            backStackRecord.commit()
            switcher.currentBaseFragment = 0

            // Shifting by the switcher's own width puts the append container just past its right
            // edge.
            switcher.getContainer(FragmentSwitcherView.ContainerType.APPEND_CONTAINER)
                    .translationX = switcher.width.toFloat()
        }
    }
}
