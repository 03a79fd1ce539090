package uk.quaritec.cupertino.widget.base

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/** A view that shrinks a little while it is pressed and grows back on release. */
open class ShrinkableView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    View(context, attrs, defStyleAttr) {

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Shrinks to 90% while pressed.
            MotionEvent.ACTION_DOWN -> animate().scaleX(0.9f).scaleY(0.9f).setDuration(120).start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                animate().scaleX(1f).scaleY(1f).setDuration(200).start()
        }
        // The animation is only visual. Still passing the event to super keeps clicks and press
        // state working.
        return super.onTouchEvent(event)
    }
}
