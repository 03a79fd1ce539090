/*
 * Draws an on/off switch as a pill-shaped track with a round thumb, and one value, thumbPosition
 * from 0 to 1, drives both the thumb's x position and the track's blend from the off colour to the
 * on colour. A tap goes through performClick to setChecked with animation. setChecked moves
 * thumbPosition either at once or through a 200 ms ValueAnimator, then notifies the listener only
 * if checkedState really changed. onDraw reads only thumbPosition, so during an animation the
 * drawn thumb lags behind checkedState.
 */
package uk.quaritec.accord.ui.components

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import uk.quaritec.accord.preview.R

/** An on/off switch: a rounded track whose thumb slides to the end and whose colour fills in when on. */
class SettingsSwitchView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Changed only inside setChecked, which is also where the listener is called.
     */
    var checkedState = false
        private set
    private var listener: ((Boolean) -> Unit)? = null
    // Where the thumb is drawn: 0 at the start (off), 1 at the end (on).
    private var thumbPosition = 0f
    private var animator: ValueAnimator? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val onColor = ContextCompat.getColor(context, R.color.switch_on)
    private val offColor = ContextCompat.getColor(context, R.color.switch_off)
    private val thumbColor = ContextCompat.getColor(context, R.color.switch_thumb)

    init {
        // Without this, taps would not reach performClick and the switch would never toggle by
        // touch.
        isClickable = true
    }

    /** Fires [listener] whenever the state changes, by a tap or by [setChecked]. */
    fun setOnCheckedChangeListener(listener: (Boolean) -> Unit) {
        this.listener = listener
    }

    fun setChecked(checked: Boolean, animated: Boolean) {
        // Cancelling first keeps an older animation from writing thumbPosition after this one
        // starts. The new animation starts from wherever the thumb is now, so a quick second tap
        // reverses smoothly.
        animator?.cancel()
        val target = if (checked) 1f else 0f
        if (animated) {
            animator = ValueAnimator.ofFloat(thumbPosition, target).apply {
                duration = 200
                addUpdateListener {
                    thumbPosition = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        } else {
            thumbPosition = target
            invalidate()
        }
        // The thumb still moves to the target when the state is unchanged, but calling
        // setChecked(true) twice notifies the listener once.
        if (checked == checkedState) return
        checkedState = checked
        listener?.invoke(checked)
    }

    override fun performClick(): Boolean {
        setChecked(!checkedState, animated = true)
        return super.performClick()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        // Asks for 51 × 31 dp, which is 153 × 93 px at density 3. resolveSize lets an EXACTLY or
        // AT_MOST spec from the parent override or cap this.
        setMeasuredDimension(resolveSize((51 * density).toInt(), widthMeasureSpec),
            resolveSize((31 * density).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // blendARGB at fraction 0.5 gives the colour halfway between the off and on colours.
        paint.color = ColorUtils.blendARGB(offColor, onColor, thumbPosition)
        canvas.drawRoundRect(0f, 0f, w, h, h / 2, h / 2, paint)
        paint.color = thumbColor
        // The centre runs from h/2 to w - h/2 as thumbPosition goes from 0 to 1, and the radius is
        // half the height less 2 dp. With w 153 and h 93 at position 0.5, the centre x is 46.5 +
        // 60 × 0.5 = 76.5.
        canvas.drawCircle(h / 2 + (w - h) * thumbPosition, h / 2, h / 2 - 2 * resources.displayMetrics.density, paint)
    }
}
