/*
 * Checks that FragmentSwitcherViewSavedState survives being written to a Parcel and rebuilt
 * through its CREATOR, both with every field set and with the tag lists left unassigned.
 */
package uk.quaritec.cupertino

import android.os.Parcel
import android.view.AbsSavedState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.quaritec.cupertino.widget.navigation.FragmentSwitcherViewSavedState

@RunWith(RobolectricTestRunner::class)
class SwitcherSavedStateTest {
    private fun roundTrip(state: FragmentSwitcherViewSavedState): FragmentSwitcherViewSavedState {
        val parcel = Parcel.obtain()
        state.writeToParcel(parcel, 0)
        // Rewinds the parcel to its start after writing, so that createFromParcel reads from the
        // first written byte rather than from the end.
        parcel.setDataPosition(0)
        return FragmentSwitcherViewSavedState.CREATOR.createFromParcel(parcel)
    }

    @Test
    fun savedStateRoundTrips() {
        val state = FragmentSwitcherViewSavedState(AbsSavedState.EMPTY_STATE).apply {
            currentBaseFragment = 1
            activeContainerOrdinal = 2
            baseFragmentTags = arrayListOf("home", "search")
            // The empty inner list checks that an empty sub-stack keeps its place in the outer
            // list.
            subFragmentStackTags = arrayListOf(arrayListOf("a", "b"), arrayListOf())
        }
        val back = roundTrip(state)
        assertEquals(1, back.currentBaseFragment)
        assertEquals(2, back.activeContainerOrdinal)
        assertEquals(listOf("home", "search"), back.baseFragmentTags)
        assertEquals(listOf(listOf("a", "b"), listOf<String>()), back.subFragmentStackTags)
    }

    @Test
    fun nullTagListsComeBackEmpty() {
        // The tag lists are never assigned here, and they must read back as empty lists, not as
        // null.
        val back = roundTrip(FragmentSwitcherViewSavedState(AbsSavedState.EMPTY_STATE))
        assertEquals(emptyList<String>(), back.baseFragmentTags)
        assertEquals(emptyList<List<String>>(), back.subFragmentStackTags)
    }
}
