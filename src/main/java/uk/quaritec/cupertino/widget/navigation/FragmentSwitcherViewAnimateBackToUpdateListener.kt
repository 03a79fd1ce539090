/*
 * Copies the animated value of targetAnimator onto a FragmentSwitcherView on each frame, with the
 * effect chosen by classId. Ids 0 and 1 pass the value to applyTranslation, while 2 and any other
 * id set scaleX and scaleY to the same value.
 */
package uk.quaritec.cupertino.widget.navigation

import android.animation.ValueAnimator

class FragmentSwitcherViewAnimateBackToUpdateListener(
    private val targetAnimator: ValueAnimator,
    private val view: FragmentSwitcherView,
    private val classId: Int
): ValueAnimator.AnimatorUpdateListener {
    /**
     * The value is read from targetAnimator, not from the animator argument.
     */
    override fun onAnimationUpdate(animator: ValueAnimator) {
        when (classId) {
            0 -> {
                val factor = targetAnimator.animatedValue as Float
                view.applyTranslation(factor)
            }
            1 -> {
                val factor = targetAnimator.animatedValue as Float
                view.applyTranslation(factor)
            }
            2 -> {
                val scale = targetAnimator.animatedValue as Float
                view.scaleX = scale
                view.scaleY = scale

            }
            else -> {
                val scale = targetAnimator.animatedValue as Float
                view.scaleX = scale
                view.scaleY = scale
            }
        }
    }
}
