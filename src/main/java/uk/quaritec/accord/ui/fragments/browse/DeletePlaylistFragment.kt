/*
 * Shows a delete-playlist confirmation dialog as a fragment whose root view also serves as a
 * dimming backdrop. onCreateView inflates the layout and points both frosted cards at the
 * activity's shrink_container. After the first layout pass it scales the card in and fades the dim
 * up. Tapping the backdrop or Cancel runs the local dismiss, while Delete runs dismiss and then
 * onConfirm. Every path shares isDismissing, so taps after the first dismissal do nothing.
 */
package uk.quaritec.accord.ui.fragments.browse

import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import com.google.android.material.card.MaterialCardView
import kotlin.math.roundToInt
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.MainActivity
import uk.quaritec.accord.ui.dialog.FrostedCardLayout
import uk.quaritec.cupertino.widget.utils.AnimationUtils

class DeletePlaylistFragment : Fragment() {

    /**
     * Called once when Delete is tapped, after dismissal has begun; while null, Delete only
     * dismisses.
     */
    var onConfirm: (() -> Unit)? = null
    /**
     * Set by dismiss and never reset, so each fragment instance can be dismissed only once.
     */
    var isDismissing = false


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_delete_playlist, container, false)

        val rootCard: MaterialCardView? = view.findViewById(R.id.root_card_view)
        val topCard: FrostedCardLayout = view.findViewById(R.id.topCard)
        val bottomCard: FrostedCardLayout = view.findViewById(R.id.bottomCard)
        val dialogContainer: View? = view.findViewById(R.id.dialogContainer)


        val activity = requireActivity() as MainActivity
        val sceneRoot: View = activity.findViewById(R.id.shrink_container)
        val overlayLight = activity.getColor(R.color.popupMenuPlain)
        val overlayDark = activity.getColor(R.color.popupMenuColorDodge)

        // Both cards sample the same scene view, so they frost matching content behind the dialog.
        topCard.setBackgroundView(sceneRoot)
        bottomCard.setBackgroundView(sceneRoot)
        topCard.baseFillColor = Color.TRANSPARENT
        topCard.overlayLightColor = overlayLight
        topCard.overlayDarkColor = overlayDark
        topCard.invalidate()
        bottomCard.baseFillColor = Color.TRANSPARENT
        bottomCard.overlayLightColor = overlayLight
        bottomCard.overlayDarkColor = overlayDark
        bottomCard.invalidate()
        topCard.setOverlayAlpha(1.2f)
        bottomCard.setOverlayAlpha(1.2f)


        val root: View = view
        val targetDimColor = root.resources.getColor(R.color.dialog_dim, null)
        val dimBaseAlpha = Color.alpha(targetDimColor)
        // The backdrop starts with zero alpha, matching a currentDimFraction of 0, so the first
        // animateDim fades in from fully clear.
        val currentDimAlphaVal = (dimBaseAlpha * 0f).roundToInt().coerceIn(0, 255)
        var currentDimFraction = 0f
        var dimAnimator: ValueAnimator? = null

        root.setBackgroundColor(ColorUtils.setAlphaComponent(targetDimColor, currentDimAlphaVal))

        fun animateDim(toFraction: Float, duration: Long) {
            // Cancelling first and starting from currentDimFraction lets a dismiss that interrupts
            // the fade-in reverse from wherever the dim has reached, with no jump.
            dimAnimator?.cancel()
            val interpolator = AnimationUtils.easingStandardInterpolator
            dimAnimator = ValueAnimator.ofFloat(currentDimFraction, toFraction).apply {
                this.duration = duration
                this.interpolator = interpolator
                addUpdateListener { animator ->
                    val fraction = animator.animatedValue as Float
                    currentDimFraction = fraction
                    // Scales the dim colour's own alpha by the fraction: a base alpha of 128 at
                    // fraction 0.5 gives 64. The clamp keeps interpolator overshoot within 0 to
                    // 255.
                    val alpha = (dimBaseAlpha * fraction).roundToInt().coerceIn(0, 255)
                    root.setBackgroundColor(ColorUtils.setAlphaComponent(targetDimColor, alpha))
                }
                addListener(object : AnimatorListenerAdapter() {})
                addListener(object : AnimatorListenerAdapter() {})
                start()
            }
        }

        fun dismiss(backdrop: View) {
            // Guards repeated taps so the fade-out and removeContainer run only once.
            if (isDismissing) return
            isDismissing = true
            // Disabling clicks on the backdrop and cards stops taps from landing during the
            // fade-out.
            backdrop.isClickable = false
            backdrop.isFocusable = false
            backdrop.isFocusableInTouchMode = false
            dialogContainer?.isClickable = false
            topCard.isClickable = false
            bottomCard.isClickable = false
            animateDim(0f, 650)
            (requireActivity() as MainActivity).removeContainer()
        }

        // Posting waits for layout so root.height is known. With a height of 2000 px, the card
        // starts 960 px above its place at 60% width and 64% height, then settles back to full
        // size.
        root.post {
            rootCard?.let {
                it.scaleX = 0.6f
                it.scaleY = 0.64f
                it.translationY = -root.height * 0.48f
                it.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .translationY(0f)
                    .setDuration(680)
                    .setInterpolator(AnimationUtils.easingExpressiveDecelerateInterpolator)
                    .setStartDelay(50)
                    .start()
            }

            animateDim(1f, 620)
        }

        // Taps outside the cards reach the root and dismiss the dialog.
        root.setOnClickListener { dismiss(root) }
        // Consume clicks on the dialog itself so they don't reach the dismissing root.
        dialogContainer?.setOnClickListener { }
        topCard.setOnClickListener { }
        bottomCard.setOnClickListener { }

        root.findViewById<TextView>(R.id.btnDelete).setOnClickListener {
            // A dialog already dismissing confirms nothing more.
            if (isDismissing) return@setOnClickListener
            dismiss(root)
            // dismiss runs first, so isDismissing is already set by the time onConfirm runs.
            onConfirm?.invoke()
        }

        root.findViewById<TextView>(R.id.btnCancel).setOnClickListener { dismiss(root) }

        return root
    }
}
