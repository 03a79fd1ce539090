/*
 * Names the fragment kinds: a base fragment and two sub-fragment kinds.
 */
package uk.quaritec.cupertino.widget.navigation

enum class FragmentSwitcherViewFragmentType {
    BASE_FRAGMENT,
    SUB_FRAGMENT_O,
    SUB_FRAGMENT_E
}
