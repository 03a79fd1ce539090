/*
 * Shows an image cropped to fill the view and clipped to a rounded rectangle whose radius comes
 * from the view's styled attributes.
 */
package uk.quaritec.cupertino.widget.image

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import uk.quaritec.cupertino.`R$styleable`

/** An image clipped to a rounded rectangle (`cornerRadius`). */
class SimpleImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    private val cornerRadius: Float

    init {
        val styled = context.obtainStyledAttributes(attrs, `R$styleable`.SimpleImageView)
        // Without the attribute, the radius is 0 and the corners stay square.
        cornerRadius = styled.getDimension(0, 0f)
        styled.recycle()
        scaleType = ScaleType.CENTER_CROP
        outlineProvider = RoundedOutlineProvider()
        // Clipping follows the outline, which the provider sizes to the view's current width and
        // height.
        clipToOutline = true
    }

    private inner class RoundedOutlineProvider : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
        }
    }
}
