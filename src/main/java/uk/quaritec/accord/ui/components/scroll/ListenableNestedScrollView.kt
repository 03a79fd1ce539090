/*
 * Reports through a callback when a touch gesture on the scroll view begins and ends, always
 * passing each event on to normal scrolling.
 */
package uk.quaritec.accord.ui.components.scroll

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.widget.NestedScrollView

/** A NestedScrollView that tells [onUserScrollingChanged] when the user's finger takes and leaves it. */
class ListenableNestedScrollView(context: Context, attrs: AttributeSet?) : NestedScrollView(context, attrs) {

    var onUserScrollingChanged: ((Boolean) -> Unit)? = null

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> onUserScrollingChanged?.invoke(true)
            // A cancel also counts as the end, so the callback gets false even when the gesture is
            // taken away.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onUserScrollingChanged?.invoke(false)
        }
        return super.dispatchTouchEvent(ev)
    }
}
