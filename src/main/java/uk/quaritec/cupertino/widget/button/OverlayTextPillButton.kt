/*
 * Draws a pill-shaped button by hand in onDraw. The pill is clipped, the view given to
 * setBackgroundView is redrawn into it at the matching window position and washed with translucent
 * white. An icon and label are then centred on top in the overlay layer colour. Icon and label are
 * read once from styled attributes, and pressing shrinks the pill through the parent view.
 */
package uk.quaritec.cupertino.widget.button

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import uk.quaritec.cupertino.`R$styleable`
import uk.quaritec.cupertino.widget.base.ShrinkableView
import uk.quaritec.cupertino.widget.getOverlayLayerColor

/**
 * A pill with an icon and a label. Behind them it paints the part of the background view that lies
 * under the pill, washed with a light layer, so the pill reads as glass over that view.
 */
class OverlayTextPillButton(context: Context, attrs: AttributeSet?) : ShrinkableView(context, attrs, 0) {

    private val text: CharSequence
    private val icon: Drawable?
    private var backgroundView: View? = null
    private val path = Path()
    private val washPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(150, 255, 255, 255) }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 17 * resources.displayMetrics.scaledDensity
        typeface = android.graphics.Typeface.DEFAULT_BOLD
    }
    private val location = IntArray(2)
    /**
     * Both arrays are reused on every draw to hold window positions.
     */
    private val backgroundLocation = IntArray(2)

    init {
        // Clickable, so the parent's touch handling receives the whole gesture and can grow the
        // pill back on release.
        isClickable = true
        val styled = context.obtainStyledAttributes(attrs, `R$styleable`.OverlayTextPillButton)
        text = styled.getText(0) ?: ""
        icon = styled.getDrawable(1)
        styled.recycle()
    }

    fun setBackgroundView(view: View) {
        backgroundView = view
        invalidate()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1f else 0.4f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        path.reset()
        // A corner radius of half the height gives fully rounded ends.
        path.addRoundRect(0f, 0f, width.toFloat(), height.toFloat(), height / 2f, height / 2f, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(path)
        // Skipped until the background view has been laid out.
        backgroundView?.takeIf { it.width > 0 }?.let { source ->
            getLocationInWindow(location)
            source.getLocationInWindow(backgroundLocation)
            canvas.save()
            // Offsets the canvas by the difference in window positions. A pill at (100, 500) over
            // a background at (0, 0) gives (-100, -500), so the background pixel under the pill
            // lands at the pill's origin.
            canvas.translate((backgroundLocation[0] - location[0]).toFloat(), (backgroundLocation[1] - location[1]).toFloat())
            source.draw(canvas)
            canvas.restore()
        }
        canvas.drawPath(path, washPaint)
        canvas.restore()

        // Level 1 of the overlay layer is alpha 231: black by day and white at night.
        val color = resources.getOverlayLayerColor(1)
        textPaint.color = color
        val textWidth = textPaint.measureText(text, 0, text.length)
        val iconSize = (height * 0.45f).toInt()
        val gap = if (icon != null) iconSize / 2 else 0
        val iconWidth = if (icon != null) iconSize else 0
        // Centres icon, gap and label as one block. Width 120 and height 44 give an icon of 19 and
        // a gap of 9; with a 60-wide label, x starts at 16 and the label at 44.
        var x = (width - textWidth - gap - iconWidth) / 2
        icon?.let {
            val top = (height - iconSize) / 2
            it.setBounds(x.toInt(), top, x.toInt() + iconSize, top + iconSize)
            it.setTint(color)
            it.draw(canvas)
            x += iconSize + gap
        }
        // Shifts the baseline so the text's ascent-to-descent box is centred on half the height.
        val baseline = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2
        canvas.drawText(text, 0, text.length, x, baseline, textPaint)
    }
}
