/*
 * Covers MainActivity's navigation: the library home, pages pushed onto and popped from the
 * fragment switcher, postponed pages, switching base pages, recreation, and the separate container
 * shown over the app. Every test binds the playback service before building the activity. It then
 * drives the app through public switcher and activity calls and checks fragment visibility and the
 * containers' translation, scale and alpha. The top-level helpers are shared with other UI tests:
 * settle idles the main looper in one step, poll repeats short idles with real sleeps for work on
 * other threads, and shownTexts collects the visible text of a view tree.
 */
package uk.quaritec.accord.ui

import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.quaritec.accord.bindPlaybackService
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.components.NavigationBar
import uk.quaritec.cupertino.widget.navigation.FragmentSwitcherView.ContainerType
import uk.quaritec.cupertino.widget.navigation.SwitcherPostponeFragment

/** A page pushed in the tests: a navigation bar whose return button pops it. */
class PageFragment : SwitcherPostponeFragment() {
    /**
     * The NavigationBar is the whole page, so its return button is the one the tests click.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View =
        NavigationBar(requireContext(), null).apply {
            setOnReturnClickListener { (requireActivity() as MainActivity).fragmentSwitcherView.popCurrentFragment() }
        }
}

/**
 * Idles 2 s of looper time in one step without sleeping, so it only helps with work posted to the
 * main looper.
 */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

/** Runs the main looper 20 ms at a time until [done] holds, while other threads work; fails when it never does. */
fun poll(done: () -> Boolean) {
    // 300 rounds of a 20 ms idle and a 10 ms sleep allow up to 6 s of looper time and about 3 s of
    // real time.
    repeat(300) {
        // [done] is checked before each idle, so a condition that already holds returns at once.
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** [poll], then settles. */
fun waitFor(done: () -> Boolean) = poll(done).also { settle() }

/** Taps a shown view that carries [text], failing when there is none. */
fun ViewGroup.tapText(text: String) {
    val found = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.filter { it.isShown }
    // any stops at the first view whose performClick returns true, which needs a click listener;
    // otherwise the assertion fails with [text] as its message.
    assertTrue(text, found.any { it.performClick() })
}

/**
 * Walks depth-first in child order; a hidden view adds nothing, and neither do its children.
 */
fun shownTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Returns the controller rather than the activity, so a test can recreate it.
     */
    private fun launch() = bindPlaybackService().let { Robolectric.buildActivity(MainActivity::class.java).setup().also { settle() } }

    @Test
    fun startsOnLibraryHomeWithItsSections() {
        val activity = launch().get()
        val texts = shownTexts(activity.findViewById(R.id.library_list))
        assertEquals(listOf("Library", "Playlists", "Artists", "Albums", "Songs"), texts)
        assertEquals("Library", activity.findViewById<TextView>(R.id.navigation_title).text)
    }

    @Test
    fun pushedPageShowsAndReturnButtonOrBackBringsBackThePageUnder() {
        val activity = launch().get()
        val switcher = activity.fragmentSwitcherView
        val home = switcher.baseFragments[0]
        val page = PageFragment()
        switcher.addFragmentToCurrentStack(page)
        settle()
        assertTrue(page.isVisible)
        assertTrue(home.isHidden)
        // A translation of 0 means the pushed page's container has slid fully into place.
        assertEquals(0f, switcher.getContainer(ContainerType.APPEND_CONTAINER).translationX)

        page.requireView().findViewById<View>(R.id.navigation_return).performClick()
        settle()
        assertFalse(page.isAdded)
        assertTrue(home.isVisible)
        assertEquals(1f, switcher.scaleX)

        val second = PageFragment()
        switcher.addFragmentToCurrentStack(second)
        settle()
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertFalse(second.isAdded)
        assertTrue(home.isVisible)
        assertEquals(0f, switcher.getContainer(ContainerType.DEFAULT_CONTAINER).translationX, 0.01f)
    }

    @Test
    fun postponedPageSlidesInOnlyOnceItsContentIsLoaded() {
        val switcher = launch().get().fragmentSwitcherView
        val page = PageFragment().apply { isPostponed = true }
        switcher.addFragmentToCurrentStack(page)
        settle()
        assertTrue(switcher.baseFragments[0].isVisible)
        // A postponed page waits off screen at the switcher's full width, and the base page stays
        // visible until notifyContentLoaded.
        assertEquals(switcher.width.toFloat(), switcher.getContainer(ContainerType.APPEND_CONTAINER).translationX)
        page.notifyContentLoaded()
        settle()
        assertTrue(switcher.baseFragments[0].isHidden)
        assertEquals(0f, switcher.getContainer(ContainerType.APPEND_CONTAINER).translationX)
    }

    @Test
    fun switchingBasePagesShowsTheTopOfEachStack() {
        val activity = launch().get()
        val switcher = activity.fragmentSwitcherView
        // The second base page is the search page.
        val other = switcher.baseFragments[1]
        val page = PageFragment()
        switcher.addFragmentToCurrentStack(page)
        settle()
        // Switching to base page 1 hides the page pushed on stack 0 without popping it.
        switcher.selectBaseFragment(1)
        settle()
        assertTrue(other.isVisible)
        assertTrue(page.isHidden)
        assertEquals(1f, switcher.alpha)
        switcher.selectBaseFragment(0)
        settle()
        assertTrue(page.isVisible)
        assertTrue(other.isHidden)
        // Returning to base page 0 makes the append container active again, because its stack
        // still holds a page.
        assertEquals(ContainerType.APPEND_CONTAINER, switcher.activeContainer)
    }

    @Test
    fun switcherKeepsBasePageAndStackAcrossRecreation() {
        val controller = launch()
        repeat(2) { controller.get().fragmentSwitcherView.addFragmentToCurrentStack(PageFragment()); settle() }
        // recreate rebuilds the activity, so the switcher is read again from the new instance.
        controller.recreate()
        settle()
        val switcher = controller.get().fragmentSwitcherView
        assertEquals("library", switcher.baseFragments[0].tag)
        assertEquals(2, switcher.subFragmentStack[0].size)
        assertTrue(switcher.subFragmentStack[0][1].isVisible)
        assertTrue(switcher.baseFragments[0].isHidden)

        // Back pops one page, leaving the first pushed page visible.
        controller.get().onBackPressedDispatcher.onBackPressed()
        settle()
        assertTrue(switcher.subFragmentStack[0].single().isVisible)
    }

    @Test
    fun containerPageShowsOverTheAppAndPopsOrIsRemoved() {
        val activity = launch().get()
        val first = PageFragment()
        activity.showContainer(first)
        settle()
        assertTrue(first.isVisible)
        assertEquals(R.id.container, first.id)
        // With a single page shown, popContainerOrRemove removes it.
        activity.popContainerOrRemove()
        settle()
        assertFalse(first.isAdded)

        activity.showContainer(PageFragment())
        activity.showContainer(PageFragment())
        settle()
        // removeContainer clears both pages at once; the empty container and the visible home page
        // show it.
        activity.removeContainer()
        settle()
        assertEquals(0, activity.findViewById<ViewGroup>(R.id.container).childCount)
        assertTrue(activity.fragmentSwitcherView.baseFragments[0].isVisible)
    }
}
