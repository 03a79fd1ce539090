/*
 * Forwards each frame of a ValueAnimator into a FullPlayer: ids 0 and 1 feed the animated float
 * into the cover transformation fraction, and any other id feeds it into the cover pause scale.
 * The value is always read from the constructor's targetAnimator, not from the animator passed to
 * the callback.
 */
package uk.quaritec.accord.ui.components.player

import android.animation.ValueAnimator

// classId picks the target: 0 and 1 drive the cover transformation, anything else the pause scale
class FullPlayerValueAnimatorUpdateListener(
    private val targetAnimator: ValueAnimator,
    private val player: FullPlayer,
    private val classId: Int
): ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        when(classId) {
            0 -> {
                // The cast throws ClassCastException unless targetAnimator animates Float values.
                val value = targetAnimator.animatedValue as Float
                with(player) {
                    transformationFraction = value
                    animateCoverChange(value)
                }
            }
            1 -> {
                val value = targetAnimator.animatedValue as Float
                with(player) { 
                    transformationFraction = value
                    animateCoverChange(value)
                }
            }
            else -> {
                val value = targetAnimator.animatedValue as Float
                with(player) {
                    coverPauseScale = value
                    applyCoverScale()
                    // Skips retargeting the transition until the cover view has been through a
                    // layout pass.
                    if (coverSimpleImageView.isLaidOut) {
                        updateTransitionTargetForContentType(contentType)
                    }
                }
            }
        }
    }
}
