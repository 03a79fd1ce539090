/*
 * Holds a FragmentSwitcherView's base index, container ordinal and fragment tags across state
 * saving. It writes them after the superclass state, in the exact order
 * FragmentSwitcherViewSavedStateCreator reads them back.
 */
package uk.quaritec.cupertino.widget.navigation

import android.os.Parcel
import android.os.Parcelable
import android.view.View

class FragmentSwitcherViewSavedState : View.BaseSavedState {

    var currentBaseFragment = 0
    var activeContainerOrdinal = 0
    var baseFragmentTags: ArrayList<String>? = null
    var subFragmentStackTags: ArrayList<ArrayList<String>>? = null

    constructor(parcel: Parcel) : super(parcel)

    constructor(parcelable: Parcelable?) : super(parcelable)

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeInt(currentBaseFragment)
        out.writeInt(activeContainerOrdinal)

        val baseTags = baseFragmentTags
        // Each list is written as a count followed by its items, and a null list writes count 0,
        // so it comes back as an empty list.
        out
            .writeInt(baseTags?.size ?: 0)
        baseTags?.forEach { tag ->
            out.writeString(tag)
        }

        val stacks = subFragmentStackTags
        out
            .writeInt(stacks?.size ?: 0)
        // Nested stacks are length-prefixed too; for example, [[a],[]] writes 2, 1, a, 0.
        stacks?.forEach { stack ->
            out
                .writeInt(stack.size)
            stack.forEach { tag ->
                out.writeString(tag)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FragmentSwitcherViewSavedState> =
            FragmentSwitcherViewSavedStateCreator()
    }
}
