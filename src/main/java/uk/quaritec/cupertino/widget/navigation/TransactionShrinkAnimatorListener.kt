/*
 * Animator listener whose behaviour is picked by classId. Start, repeat and cancel are routed to
 * per-id handlers. The end event for id 0 chains a second short animation, while other ids mark
 * the switcher's animation as finished. All the switcher state it touches lives on the shared
 * FragmentSwitcherView.
 */
package uk.quaritec.cupertino.widget.navigation

import android.animation.Animator
import android.animation.ValueAnimator
import kotlin.reflect.KClass

internal class TransactionShrinkAnimatorListener(private val switcher: FragmentSwitcherView,
                                                 private val classId: Int)
    : Animator.AnimatorListener {
    override fun onAnimationRepeat(animator: Animator?) {
        // Ids other than 0 and 1 match no branch here and in the start and cancel hooks, so
        // nothing happens.
        when (classId) {
            0 -> onAnimationRepeatPopBackTopFragmentIfExists(animator)
            1 -> onAnimationRepeatTransactionShrink(animator)
        }
    }

    override fun onAnimationEnd(animator: Animator?) {
        // Any id other than 0, including 1, ends through the else branch.
        when (classId) {
            0 -> {
                // Short follow-up animation from 0.99 to 1.0, driven by the back-to update listener
                val interpolator = switcher.linearInterpolator
                val valueType: KClass<*> = Float::class
                val startValue: Any = 0.99f
                val endValue: Any = 1.0f

                val animatorDummy: ValueAnimator
                // With valueType set to Float::class, the Float branch is taken, giving a float
                // animator from 0.99 to 1.0.
                if (valueType == Int::class) {
                    animatorDummy = ValueAnimator.ofInt(startValue as Int, endValue as Int)
                } else if (valueType == Float::class) {
                    animatorDummy = ValueAnimator.ofFloat(0.99f, 1.0f)
                } else {
                    throw IllegalArgumentException("No valid animator type found!")
                }
                // Over 100 ms with a linear interpolator the value rises evenly by 0.01, e.g.
                // about 0.995 at 50 ms.
                animatorDummy.duration = 100L
                animatorDummy.interpolator = interpolator
                animatorDummy.addUpdateListener(FragmentSwitcherViewAnimateBackToUpdateListener(animatorDummy,
                        switcher, 2))
                animatorDummy.addListener(NoOpAnimatorListener(4))
                animatorDummy.addListener(NoOpAnimatorListener(5))
                animatorDummy.start()
            }
            else -> {
                // The flag is set before onAnimationFinished runs, so that call already sees it
                // true; removeValueAnimator is cleared only afterwards.
                switcher.isAnimationProperlyFinished = true
                switcher.onAnimationFinished()
                switcher.removeValueAnimator = null
            }
        }
    }

    override fun onAnimationCancel(animator: Animator?) {
        when (classId) {
            0 -> onAnimationCancelPopBackTopFragmentIfExists(animator)
            1 -> onAnimationCancelTransactionShrink(animator)
        }
    }

    override fun onAnimationStart(animator: Animator?) {
        when (classId) {
            0 -> onAnimationStartPopBackTopFragmentIfExists(animator)
            1 -> onAnimationStartTransactionShrink(animator)
        }
    }

    /**
     * These handlers are empty, so for both ids only the end event has any effect.
     */
    private fun onAnimationRepeatPopBackTopFragmentIfExists(animator: Animator?) {}

    private fun onAnimationCancelPopBackTopFragmentIfExists(animator: Animator?) {}

    private fun onAnimationStartPopBackTopFragmentIfExists(animator: Animator?) {}

    private fun onAnimationStartTransactionShrink(animator: Animator?) {}

    private fun onAnimationCancelTransactionShrink(animator: Animator?) {}


    private fun onAnimationRepeatTransactionShrink(animator: Animator?) {}
}
