/*
 * Keeps a row of base pages and, for each, a stack of pages pushed over it, all as fragments in
 * two full-size child containers. A push adds the page to the inactive container and slides it in.
 * A pop slides the active container out, removes the top page when the animation ends and makes
 * the other container active, so consecutive pages of a stack alternate between the two.
 * fragmentManager must be set, and subFragmentStack must hold one list per base page, before any
 * push.
 */
package uk.quaritec.cupertino.widget.navigation

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.os.Parcelable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import java.util.UUID
import uk.quaritec.accord.preview.R
import uk.quaritec.cupertino.widget.utils.AnimationUtils

/**
 * Hosts base pages, each with its own stack of pages pushed over it. Pages of a stack alternate
 * between two containers, so the incoming page slides in over the one it covers.
 */
class FragmentSwitcherView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    enum class ContainerType { DEFAULT_CONTAINER, APPEND_CONTAINER }

    /**
     * Built in this order so that ContainerType.ordinal indexes the list in getContainer;
     * reordering either one swaps the containers.
     */
    private val containers = listOf(R.id.switcher_default_container, R.id.switcher_append_container).map { id ->
        FrameLayout(context).also {
            it.id = id
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }
    /**
     * The theme's colorBackground, painted on a sliding container so the page under it does not
     * show through.
     */
    private val pageColor = TypedValue().let {
        context.theme.resolveAttribute(android.R.attr.colorBackground, it, true)
        it.data
    }

    val baseFragments = mutableListOf<Fragment>()
    /**
     * One list per base page, indexed like baseFragments; each holds that page's pushed pages,
     * bottom first.
     */
    val subFragmentStack = mutableListOf<ArrayList<Fragment>>()
    lateinit var fragmentManager: FragmentManager
    var firstRun = true
    var currentBaseFragment = 0
    /**
     * The container that holds the visible top page; a push always targets the other one.
     */
    var activeContainer = ContainerType.DEFAULT_CONTAINER
    var activeTransitionProfile = CUPERTINO_TRANSITION_PROFILE
    var addValueAnimator: ValueAnimator? = null
    var removeValueAnimator: ValueAnimator? = null
    /**
     * Set false when a pop starts; while it is false, popCurrentFragment refuses to start another
     * pop.
     */
    var isAnimationProperlyFinished = true
    val linearInterpolator = LinearInterpolator()

    fun getContainer(type: ContainerType): FrameLayout = containers[type.ordinal]

    private fun otherContainer(type: ContainerType) =
        if (type == ContainerType.DEFAULT_CONTAINER) ContainerType.APPEND_CONTAINER else ContainerType.DEFAULT_CONTAINER

    /**
     * The last pushed page of the stack at index, or the base page itself when nothing is pushed.
     */
    private fun topFragment(index: Int) = subFragmentStack[index].lastOrNull() ?: baseFragments[index]

    /** Slides [fragment] in over the current page; a postponed page waits for its content. */
    fun addFragmentToCurrentStack(fragment: Fragment) {
        // Finishes a still-running push first, so two pushes never animate at once.
        addValueAnimator?.end()
        val covered = topFragment(currentBaseFragment)
        val type = otherContainer(activeContainer)
        val endContainer = getContainer(type)
        // Raised and filled so it hides the page underneath while it slides.
        endContainer.translationX = width.toFloat()
        endContainer.elevation = resources.displayMetrics.density * 8
        endContainer.setBackgroundColor(pageColor)
        // The page joins the stack before its transaction commits, so topFragment already returns
        // it.
        subFragmentStack[currentBaseFragment].add(fragment)
        val postponed = fragment as? SwitcherPostponeFragment
        val animation = FragmentSwitcherViewAddAnimation(this, getContainer(activeContainer), endContainer,
            covered, postponed, fragmentManager, type)
        // A random tag per page gives onSaveInstanceState a unique key by which
        // onRestoreInstanceState finds the page again.
        fragmentManager.beginTransaction().add(endContainer.id, fragment, "page-" + UUID.randomUUID()).commit()
        // A postponed page that is still waiting gets the animation as a content-loaded listener,
        // so the slide starts only once its content is in. Any other page slides at once.
        if (postponed != null && postponed.isPostponed) {
            postponed.contentLoadedListeners.add(animation)
        } else {
            animation()
        }
    }

    /** Slides the top page of the current stack out; false when there is none to pop. */
    fun popCurrentFragment(): Boolean {
        val stack = subFragmentStack.getOrNull(currentBaseFragment)
        // With no pushed page, or with a pop still animating, nothing changes.
        if (stack.isNullOrEmpty() || !isAnimationProperlyFinished) return false
        addValueAnimator?.end()
        // With stack [A, B], the page revealed is A; with [A] alone, it is the base page.
        val under = stack.getOrNull(stack.size - 2) ?: baseFragments[currentBaseFragment]
        // Shown before the slide starts, so it is already drawn beneath the departing page.
        fragmentManager.beginTransaction().show(under).commit()
        val top = getContainer(activeContainer)
        top.elevation = resources.displayMetrics.density * 8
        top.setBackgroundColor(pageColor)
        isAnimationProperlyFinished = false
        // Runs from 0 to the view's width over the active profile's duration, moving the top page
        // fully off to the right.
        removeValueAnimator = ValueAnimator.ofFloat(0f, width.toFloat()).apply {
            duration = activeTransitionProfile.duration
            interpolator = activeTransitionProfile.interpolator
            addUpdateListener(FragmentSwitcherViewAnimateBackToUpdateListener(this, this@FragmentSwitcherView, 0))
            addListener(TransactionShrinkAnimatorListener(this@FragmentSwitcherView, 1))
            start()
        }
        // The page underneath dips a little and springs back as it returns.
        ValueAnimator.ofFloat(1f, 0.99f).apply {
            duration = 100L
            interpolator = linearInterpolator
            addUpdateListener(FragmentSwitcherViewAnimateBackToUpdateListener(this, this@FragmentSwitcherView, 2))
            addListener(TransactionShrinkAnimatorListener(this@FragmentSwitcherView, 0))
            start()
        }
        return true
    }

    fun applyTranslation(offset: Float) {
        // The moving page sits at offset while the other container trails by a fraction. With
        // width 1000 and offset 400, it stands at -600 times parallaxFactor, reaching 0 as offset
        // reaches the width.
        getContainer(activeContainer).translationX = offset
        getContainer(otherContainer(activeContainer)).translationX =
            -(width - offset) * activeTransitionProfile.parallaxFactor
    }

    /** The pop slide has ended: the top page goes and the one under it becomes active. */
    fun onAnimationFinished() {
        // Drops the last page of the current stack from both the list and the fragment manager.
        // This relies on a pop having started, which guarantees a page is there.
        val stack = subFragmentStack[currentBaseFragment]
        fragmentManager.beginTransaction().remove(stack.removeAt(stack.size - 1)).commit()
        val top = getContainer(activeContainer)
        top.elevation = 0f
        top.setBackgroundColor(Color.TRANSPARENT)
        // The page now on top lives in the other container, since pages of a stack alternate.
        activeContainer = otherContainer(activeContainer)
        enforceSingleVisibleTopFragment()
    }

    /** Fades out, then shows base page [index] with its stack as it was left. */
    fun selectBaseFragment(index: Int) {
        // Selecting the current base page, or an index outside the list, does nothing.
        if (index == currentBaseFragment || index !in baseFragments.indices) return
        animate().alpha(0f).setDuration(120).setListener(SwitchBaseFragmentAnimatorListener(this, index))
    }

    fun switchBaseFragment(index: Int) {
        // A fragment's id is the id of the container it was added to, so comparing it with the
        // append container's id tells which container holds the target stack's top page.
        val type = if (topFragment(index).id == getContainer(ContainerType.APPEND_CONTAINER).id)
            ContainerType.APPEND_CONTAINER else ContainerType.DEFAULT_CONTAINER
        post(FragmentSwitcherViewRunnable(this, type, index, 0))
        // Fades back in over 120 ms and clears the listener left by selectBaseFragment, so that
        // listener does not fire again.
        animate().alpha(1f).setDuration(120).setListener(null)
    }

    /** Shows only the top page of the current stack, in the active container. */
    fun enforceSingleVisibleTopFragment() {
        val top = topFragment(currentBaseFragment)
        val transaction = fragmentManager.beginTransaction()
        // Walks every base page and every pushed page of every stack, hiding all but the one top
        // page in a single transaction.
        for (fragment in baseFragments + subFragmentStack.flatten()) {
            if (fragment === top) transaction.show(fragment) else transaction.hide(fragment)
        }
        transaction.commit()
        getContainer(activeContainer).translationX = 0f
        // Parks the inactive container one width to the right, off screen and ready for the next
        // push.
        getContainer(otherContainer(activeContainer)).translationX = width.toFloat()
    }

    /**
     * Only tags and indices are saved; the fragments themselves are kept by the fragment manager.
     */
    override fun onSaveInstanceState(): Parcelable = FragmentSwitcherViewSavedState(super.onSaveInstanceState()).also {
        it.currentBaseFragment = currentBaseFragment
        it.activeContainerOrdinal = activeContainer.ordinal
        it.baseFragmentTags = ArrayList(baseFragments.map { fragment -> fragment.tag.orEmpty() })
        it.subFragmentStackTags = ArrayList(subFragmentStack.map { stack -> ArrayList(stack.map { fragment -> fragment.tag.orEmpty() }) })
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state !is FragmentSwitcherViewSavedState) return super.onRestoreInstanceState(state)
        super.onRestoreInstanceState(state.superState)
        // The activity has already restored the pages themselves; find them by their tags.
        fragmentManager = (context as FragmentActivity).supportFragmentManager
        baseFragments.clear()
        // A tag with no matching fragment is dropped, so a list can come back shorter than it was
        // saved.
        baseFragments.addAll(state.baseFragmentTags.orEmpty().mapNotNull { fragmentManager.findFragmentByTag(it) })
        subFragmentStack.clear()
        state.subFragmentStackTags.orEmpty().forEach { tags ->
            subFragmentStack.add(ArrayList(tags.mapNotNull { fragmentManager.findFragmentByTag(it) }))
        }
        currentBaseFragment = state.currentBaseFragment
        // The saved ordinal maps back through the enum's declaration order.
        activeContainer = ContainerType.entries[state.activeContainerOrdinal]
        // Cleared because the pages already exist again.
        firstRun = false
        enforceSingleVisibleTopFragment()
    }

    companion object {
        val CUPERTINO_TRANSITION_PROFILE =
            FragmentSwitcherViewTransitionProfile(0.3f, 400L, AnimationUtils.easingStandardInterpolator, 0.1f)
    }
}
