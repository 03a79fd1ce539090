/*
 * Runs the push transition of a FragmentSwitcherView. Invoking the object slides endContainer in
 * from the right edge while startContainer drifts left by a parallax share. When the animation
 * ends, it hides the given fragment, parks startContainer off-screen and records the new active
 * container. The view's addValueAnimator field holds the running animator so that a new push can
 * cancel the previous one, and the field is reset to null when the animation ends.
 */
package uk.quaritec.cupertino.widget.navigation

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Color
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import uk.quaritec.cupertino.widget.utils.AnimationUtils

class FragmentSwitcherViewAddAnimation(
    private val view: FragmentSwitcherView,
    private val startContainer: FrameLayout,
    private val endContainer: FrameLayout,
    private val fragment: Fragment,
    postponeFragment: SwitcherPostponeFragment?,
    private val fm: FragmentManager,
    private val type: FragmentSwitcherView.ContainerType
): () -> Unit {
    override fun invoke() {
                        val profile = FragmentSwitcherView.CUPERTINO_TRANSITION_PROFILE
                        view.activeTransitionProfile = profile
                        // Cancelling a started animator also fires its end listener, so a previous
                        // push finishes its hide and container switch before this one begins.
                        view.addValueAnimator?.cancel()
                        view.addValueAnimator = null
                        val easingStandardInterpolator = AnimationUtils.easingStandardInterpolator
                        // Progress runs in pixels from the view's width down to 0. For example,
                        // width 1000 starts endContainer at 1000, past the right edge, and ends it
                        // at 0.
                        val animator = ValueAnimator.ofFloat(
                            view.width.toFloat(),
                            0f,
                        ).apply {
                            duration = view.activeTransitionProfile.duration
                            interpolator = view.activeTransitionProfile.interpolator
                            addUpdateListener { animation ->
                                val progress = animation.animatedValue as Float
                                // The profile is read again on each frame, so a profile swapped
                                // mid-run changes the parallax at once.
                                val profile =
                                    view.activeTransitionProfile

                                // The container underneath slides with a parallax offset
                                val underLayerOffset =
                                    -(view.width - progress) * profile.parallaxFactor
                                // With width 1000 and parallaxFactor 0.3, progress 1000 gives 0,
                                // 500 gives -150 and 0 gives -300, so the lower layer ends shifted
                                // left by 30% of the width.
                                startContainer
                                    .translationX = underLayerOffset
                                endContainer
                                    .translationX = progress



                            }
                            addListener(
                                object : Animator.AnimatorListener {
                                    override fun onAnimationStart(animation: Animator) {}

                                    override fun onAnimationEnd(animation: Animator) {
                                        endContainer
                                            .elevation = 0f
                                        endContainer
                                            .setBackgroundColor(
                                                Color.TRANSPARENT
                                            )

                                        val tx =
                                            fm.beginTransaction()
                                        // commit() schedules the transaction rather than running
                                        // it, so the fragment is hidden on a later main-thread
                                        // pass.
                                        tx.hide(fragment)
                                        tx.commit()

                                        // Moves startContainer a full width to the right, out of
                                        // view.
                                        startContainer
                                            .translationX = view.width.toFloat()
                                        view.activeContainer = type
                                        view.addValueAnimator = null
                                    }

                                    override fun onAnimationCancel(animation: Animator) {

                                    }

                                    override fun onAnimationRepeat(animation: Animator) {

                                    }
                                }
                            )
                            addListener(
                                object : Animator.AnimatorListener {
                                    override fun onAnimationStart(animation: Animator) {

                                    }

                                    override fun onAnimationEnd(animation: Animator) {

                                    }

                                    override fun onAnimationCancel(animation: Animator) {


                                    }

                                    override fun onAnimationRepeat(animation: Animator) {

                                    }
                                }
                            )
                            start()
                        }
                        // Stored so that a later push can cancel this animator through the field.
                        view.addValueAnimator = animator
    }
}
