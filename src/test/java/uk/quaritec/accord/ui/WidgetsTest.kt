/*
 * Checks three custom widgets inside a live MainActivity. These are the AnimatedVectorButton's
 * icon placement, invalidation and release animation; the PlayerPopupMenu shown in the floating
 * panel, with its dimming, filtering and dismissal; and the NavigationBar's title fade tied to a
 * NestedScrollView. Each test lays its views out by hand at fixed sizes, so bounds and scroll
 * offsets are exact numbers. findText searches a view tree depth first for a TextView with the
 * given text.
 */
package uk.quaritec.accord.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.AnimatedVectorDrawable
import android.view.MotionEvent
import android.view.View
import androidx.core.widget.NestedScrollView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uk.quaritec.accord.bindPlaybackService
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.components.NavigationBar
import uk.quaritec.accord.ui.components.player.FloatingPanelLayout
import uk.quaritec.accord.ui.components.player.PlayerPopupMenu
import uk.quaritec.accord.ui.components.player.PlayerPopupMenu.MenuAction
import uk.quaritec.accord.ui.components.player.PlayerPopupMenu.MenuEntrySpec
import uk.quaritec.cupertino.widget.button.AnimatedVectorButton

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    /**
     * The service is bound before the activity is built, and settle runs after setup, so each test
     * instance starts from a settled activity.
     */
    private val activity = bindPlaybackService().let { Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() } }

    @Test
    fun animatedVectorButtonDrawsItsIconAtIconSizeAndAnimatesOnRelease() {
        // Fixes the icon size at 24 px, which does not depend on screen density.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.iconSize, "24px").build()
        val button = AnimatedVectorButton(activity, attrs)
        var started = false
        val icon = object : AnimatedVectorDrawable() {
            override fun getIntrinsicWidth() = 48
            override fun getIntrinsicHeight() = 24
            override fun start() { started = true }
        }
        button.setDrawable(icon)
        button.layout(0, 0, 100, 100)
        button.draw(Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)))
        // The 48 × 24 icon is scaled to 24 px wide, making it 24 × 12, and then centred in the 100
        // × 100 button: left is (100 − 24) / 2 = 38 and top is (100 − 12) / 2 = 44.
        assertEquals(Rect(38, 44, 62, 56), icon.bounds)
        // The icon's invalidations redraw the button.
        icon.invalidateSelf()
        assertTrue(button.isDirty)
        // A drawable set after layout is placed at once.
        val later = object : AnimatedVectorDrawable() {
            override fun getIntrinsicWidth() = 24
            override fun getIntrinsicHeight() = 24
        }
        button.setDrawable(later)
        // A square 24 × 24 icon centres at 38 on both axes.
        assertEquals(Rect(38, 38, 62, 62), later.bounds)
        // Puts back the first icon, whose start() sets started, for the touch checks that follow.
        button.setDrawable(icon)

        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
        // A press alone must not start the animation; only the release does.
        assertFalse(started)
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50f, 50f, 0))
        assertTrue(started)
    }

    @Test
    fun popupMenuListsEntriesAndHandsTheTappedActionOn() {
        val floating = activity.findViewById<FloatingPanelLayout>(R.id.floating)
        val dimmed = activity.findViewById<View>(R.id.shrink_container)
        // The player's bar is the floating panel's first child; the menu goes above it.
        val popup = { floating.getChildAt(1) }
        val items = listOf(
            MenuEntrySpec.Item(MenuAction.PLAY_NEXT, R.drawable.ic_skip_next_filled, R.string.popup_play_next),
            MenuEntrySpec.Spacer,
            MenuEntrySpec.Item(MenuAction.DELETE_FROM_PLAYLIST, R.drawable.ic_trash, R.string.popup_remove_from_playlist, true)
        )
        var chosen: MenuAction? = null
        PlayerPopupMenu.show(floating, activity.fragmentSwitcherView, items, false, dimmed, null) { action, _ -> chosen = action }
        settle()
        // The Spacer shows no text, so only the two items' labels appear.
        assertEquals(listOf("Play Next", "Remove from Playlist"), shownTexts(popup()))
        // While the menu is open, the dimmed view is at half opacity.
        assertEquals(0.5f, dimmed.alpha)
        findText(floating, "Remove from Playlist").performClick()
        assertEquals(MenuAction.DELETE_FROM_PLAYLIST, chosen)
        // The tap closes the menu, leaving only the player's bar, and restores full opacity.
        assertEquals(1, floating.childCount)
        assertEquals(1f, dimmed.alpha)

        // The predicate screens entries out; a tap outside closes the menu with no action.
        chosen = null
        // No dimmed view is passed this time, and the filter keeps every entry except Play Next.
        PlayerPopupMenu.show(floating, activity.fragmentSwitcherView, items, false, null, { it.action != MenuAction.PLAY_NEXT }) { action, _ -> chosen = action }
        settle()
        assertEquals(listOf("Remove from Playlist"), shownTexts(popup()))
        // Clicking the popup's root stands for a tap outside its entries.
        popup().performClick()
        assertNull(chosen)
        assertEquals(1, floating.childCount)
    }

    @Test
    fun navigationBarFadesItsTitleInAsContentScrollsPastTheCollapseStart() {
        val bar = NavigationBar(activity, null).apply { setTitle("Albums") }
        val scroll = NestedScrollView(activity).apply { addView(View(activity).apply { minimumHeight = 2000 }) }
        bar.layout(0, 0, 100, 40)
        // Measured and laid out by hand at 100 × 200 so the 2000 px child has room to scroll.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        scroll.layout(0, 0, 100, 200)
        bar.attach(scroll)
        bar.setCollapseStartOffsetPx(100)
        val title = bar.findViewById<View>(R.id.navigation_title)
        // At 80 the content has not reached the 100 px collapse start, so the title stays hidden.
        // At 120, 20 px past it, the title is half shown, and by 400 it is fully shown.
        scroll.scrollTo(0, 80)
        assertEquals(0f, title.alpha)
        scroll.scrollTo(0, 120)
        assertEquals(0.5f, title.alpha)
        scroll.scrollTo(0, 400)
        assertEquals(1f, title.alpha)
    }

    /**
     * firstNotNullOf throws when a branch holds no match; runCatching turns that into null so the
     * search moves on to the next sibling, and only a miss over the whole tree throws.
     */
    private fun findText(root: View, text: String): View =
        if (root is android.widget.TextView && root.text == text) root
        else (0 until ((root as? android.view.ViewGroup)?.childCount ?: 0))
            .firstNotNullOf { runCatching { findText((root as android.view.ViewGroup).getChildAt(it), text) }.getOrNull() }
}
