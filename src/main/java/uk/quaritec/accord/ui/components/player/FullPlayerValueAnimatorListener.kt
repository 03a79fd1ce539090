package uk.quaritec.accord.ui.components.player

import android.animation.Animator

// classId picks the content type to target once the animation ends: 0 for NORMAL, anything else for PLAYLIST
class FullPlayerValueAnimatorListener(
    private val player: FullPlayer,
    private val classId: Int
): Animator.AnimatorListener {
    override fun onAnimationCancel(animator: Animator) {
    }

    /**
     * The transition target is switched only when the animation ends. Cancel, repeat and start do
     * nothing here.
     */
    override fun onAnimationEnd(animator: Animator) {
        when(classId) {
            0 -> player.updateTransitionTargetForContentType(FullPlayer.ContentType.NORMAL)
            else -> player.updateTransitionTargetForContentType(FullPlayer.ContentType.PLAYLIST)
        }
    }

    override fun onAnimationRepeat(animator: Animator) {
    }

    override fun onAnimationStart(animator: Animator) {
    }
}
