package uk.quaritec.accord.ui.components.lyrics

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

/** One lyric line; the current line is shown in full, the others dimmed. */
@SuppressLint("ViewConstructor")
class LyricsLineView(context: Context, lyric: Lyric) : AppCompatTextView(context) {

    /** How far the text is drawn below its place; it glides back to 0 after the view scrolls. */
    var textOffset: Float
        get() = translationY
        set(value) { translationY = value }

    val animations = Animations()

    init {
        text = lyric.content
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        val padding = (8 * resources.displayMetrics.density).toInt()
        setPadding(0, padding, 0, padding)
    }

    inner class Animations {
        val owner: View get() = this@LyricsLineView
        /** The line's top within the lyrics view. */
        val globalOffset: Float get() = top.toFloat()
        val deviceHeight: Int get() = resources.displayMetrics.heightPixels
        private var animator: ValueAnimator? = null

        /**
         * Highlights the line at [index] and lets the text glide back from its offset, lines further
         * down a little later. While the user scrolls, nothing glides.
         */
        fun update(index: Int, userScrolling: Boolean) {
            animator?.cancel()
            highlight(index)
            // Nothing glides when the text is already in place.
            if (userScrolling || textOffset == 0f) return
            animator = ValueAnimator.ofFloat(textOffset, 0f).apply {
                duration = 400
                // The delay is 40 ms per line below the current one; for example, 3 lines below
                // waits 120 ms. Lines above start at once.
                startDelay = 40L * (position() - index).coerceAtLeast(0)
                addUpdateListener { textOffset = it.animatedValue as Float }
                start()
            }
        }

        /**
         * The line jumps into place with no glide, stopping any that is running.
         */
        fun updateImmediately(index: Int) {
            animator?.cancel()
            textOffset = 0f
            highlight(index)
        }

        /**
         * This is the index among the LyricsView's children. It is 0 outside one, so such a line
         * counts as the first.
         */
        private fun position() = (parent as? LyricsView)?.indexOfChild(this@LyricsLineView) ?: 0

        private fun highlight(index: Int) {
            // Only the line whose index matches is fully opaque; all others are drawn at 35%.
            alpha = if (position() == index) 1f else 0.35f
        }
    }
}
