/*
 * Stacks its line views in one column, each as wide as the inner width and as tall as its text
 * needs, one under another starting at paddingTop. The group's own height is the sum of the lines'
 * heights plus vertical padding, passed through resolveSize against the parent's spec.
 */
package uk.quaritec.accord.ui.components.lyrics

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.core.view.children

/**
 * The lyric lines stacked top to bottom. Lines keep their place while hidden (GONE), so the offsets
 * that the scroll sync reads stay put.
 */
class LyricsView(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    val contentPaddingTop get() = paddingTop

    fun setLyrics(lyrics: Lyrics) {
        // Every line is replaced, so child index i is always lyric i.
        removeAllViews()
        lyrics.lyrics.forEach { addView(LyricsLineView(context, it)) }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val lineWidth = MeasureSpec.makeMeasureSpec(width - paddingLeft - paddingRight, MeasureSpec.EXACTLY)
        var height = paddingTop + paddingBottom
        for (line in children) {
            // An UNSPECIFIED height lets each line wrap its text to as many rows as it needs.
            line.measure(lineWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            height += line.measuredHeight
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var top = paddingTop
        // Visibility is not checked in either loop, so a GONE line still takes its measured height
        // in the stack.
        for (line in children) {
            line.layout(paddingLeft, top, paddingLeft + line.measuredWidth, top + line.measuredHeight)
            top += line.measuredHeight
        }
    }
}
