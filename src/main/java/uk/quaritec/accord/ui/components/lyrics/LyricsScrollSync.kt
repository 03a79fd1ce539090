/*
 * Runs a loop that steps a line index through the current lyrics, advancing once every five
 * seconds. For each step it scrolls the view to that line's offset and shifts each line view's
 * text by the same distance. It also shows or hides each line depending on whether it overlaps the
 * viewport, and updates the line's animation state. The two boolean refs are read on each step:
 * while layout is unfinished the inner pass pauses, and while the user is scrolling each line's
 * offset is reset instead of scrolling.
 */
package uk.quaritec.accord.ui.components.lyrics

import android.util.Log
import android.view.View
import androidx.core.view.children
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import uk.quaritec.accord.ui.components.scroll.ListenableNestedScrollView

/**
 * Syncs the scroll position to the lyrics position.
 */
suspend fun syncLyricsScroll(
    lyricsViewModel: LyricsViewModel,
    lyricsView: LyricsView,
    scrollView: ListenableNestedScrollView,
    isLayoutFinished: Ref.BooleanRef,
    isUserScrolling: Ref.BooleanRef,
) {
    // Index of the current line; it is kept across outer iterations.
    var ci = 0
    // Runs until the coroutine's Job is cancelled; with no Job in the context, the null comparison
    // also keeps it running.
    while (coroutineContext[Job]?.isActive != false) {
        val lyrics = lyricsViewModel.lyrics.value.lyrics
        // With no lyrics loaded, polls again once a second.
        if (lyrics.isEmpty()) {
            delay(1000)
        } else {
            val lyricCount = lyrics.count()
            // Each pass of this loop handles one line and then waits five seconds, and it stops as
            // soon as layout is reported unfinished.
            while ((ci < lyricCount) && isLayoutFinished.element) {
                Log.d("TAG", "ci: $ci")
                if (!isUserScrolling.element) {
                    val tlv = (lyricsView.getChildAt(ci) as LyricsLineView?)
                    if (tlv != null) {
                        val co = scrollView.scrollY.toFloat()
                        var to = tlv.animations.globalOffset
                        // Largest target offset, for example 3000 content height + 100 padding -
                        // 800 viewport = 2300. A line at 2500 is clamped to 2300, and removing the
                        // padding then gives a scroll target of 2200.
                        val mso =
                            (lyricsView.measuredHeight + lyricsView.contentPaddingTop - scrollView.measuredHeight).toFloat()
                        if (to > mso) to = mso
                        to -= lyricsView.contentPaddingTop
                        Log.d("TAG", "co: $co, mso: $mso, to: $to")
                        // Distance the scroll is about to move; every line's textOffset is shifted
                        // by this same amount.
                        val diff = (to - co)
                        scrollView.isVerticalScrollBarEnabled = false
                        scrollView.scrollTo(0, to.roundToInt())
                        // Inside this block, this is the scroll position after scrollTo has been
                        // applied.
                        scrollView.scrollY.toFloat().apply {
                            for (l in lyricsView.children) {
                                val llv = l as LyricsLineView
                                val textOffset = llv.textOffset + diff
                                val deviceHeight = llv.animations.deviceHeight
                                val lineHeight = llv.animations.owner.height
                                val moved = this - textOffset
                                val globalOffset = llv.animations.globalOffset

                                // Show lines that overlap the viewport, also counting the distance scrolled
                                val shown = if (moved < this) {
                                    globalOffset + lineHeight > moved && globalOffset < deviceHeight.toFloat() + this
                                } else {
                                    globalOffset + lineHeight > this && globalOffset < moved + deviceHeight.toFloat()
                                }
                                if (shown) {
                                    llv.textOffset = textOffset
                                    llv.animations.update(ci, false)
                                    if (llv.visibility != View.VISIBLE) llv.visibility = View.VISIBLE
                                } else {
                                    // Lines outside the viewport are set to GONE and updated
                                    // through updateImmediately instead of update.
                                    if (llv.visibility != View.GONE) llv.visibility = View.GONE
                                    llv.animations.updateImmediately(ci)
                                }
                            }
                        }
                    }
                } else {
                    // While the user is scrolling, nothing is scrolled; each line's offset is
                    // reset to zero and update is called with true.
                    for (lv in lyricsView.children) {
                        with(lv as LyricsLineView) {
                            textOffset = 0f
                            animations.update(ci, true)
                        }
                    }
                }
                ci++
                delay(5000)
            }
            delay(1000)
            // Restarts from the first line after a full pass; a pass cut short by layout resumes.
            if (ci >= lyricCount) ci = 0
        }
    }
}
