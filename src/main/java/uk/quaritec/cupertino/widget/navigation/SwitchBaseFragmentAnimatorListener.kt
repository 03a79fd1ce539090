/*
 * Animator listener that reacts only when an animation ends, by switching the switcher to the base
 * fragment index fixed at construction; start, repeat and cancel do nothing.
 */
package uk.quaritec.cupertino.widget.navigation

import android.animation.Animator

internal class SwitchBaseFragmentAnimatorListener(private val switcher: FragmentSwitcherView,
                                                  private val newFragmentIndex: Int)
    : Animator.AnimatorListener {

    override fun onAnimationRepeat(animator: Animator?) {}

    override fun onAnimationEnd(animator: Animator?) {
        switcher.switchBaseFragment(newFragmentIndex)
    }

    override fun onAnimationCancel(animator: Animator?) {}

    override fun onAnimationStart(animator: Animator?) {}


}
