/*
 * Rebuilds FragmentSwitcherViewSavedState from a parcel in the order writeToParcel wrote it. It
 * reads the superclass state, then the two ints, then the count-prefixed tag list, then the
 * count-prefixed list of tag stacks.
 */
package uk.quaritec.cupertino.widget.navigation

import android.os.Parcel
import android.os.Parcelable

class FragmentSwitcherViewSavedStateCreator : Parcelable.Creator<FragmentSwitcherViewSavedState> {

    override fun createFromParcel(parcel: Parcel): FragmentSwitcherViewSavedState {
        val state = FragmentSwitcherViewSavedState(parcel)
        state.currentBaseFragment = parcel.readInt()
        state.activeContainerOrdinal = parcel.readInt()

        // Both tag fields are always set to lists, which are empty when the count is 0 and never
        // null.
        val baseCount = parcel.readInt()
        val baseFragmentTags = ArrayList<String>()
        for (i in 0 until baseCount) {
            // A null string reads back as an empty tag.
            val tag = parcel.readString() ?: ""
            baseFragmentTags.add(tag)
        }
        state.baseFragmentTags = baseFragmentTags

        val subStackCount = parcel.readInt()
        val subFragmentStackTags = ArrayList<ArrayList<String>>()
        for (i in 0 until subStackCount) {


            val stackCount = parcel.readInt()
            val stack = ArrayList<String>()
            for (j in 0 until stackCount) {
                stack.add(
                    parcel.readString() ?: ""
                )
            }
            subFragmentStackTags.add(stack)
        }
        state.subFragmentStackTags = subFragmentStackTags

        return state
    }

    /**
     * The platform uses this to size arrays of saved states.
     */
    override fun newArray(size: Int): Array<FragmentSwitcherViewSavedState?> = arrayOfNulls(size)
}
