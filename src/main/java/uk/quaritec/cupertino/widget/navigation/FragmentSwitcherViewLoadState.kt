/*
 * Three load states: do not load, should load, already loaded.
 */
package uk.quaritec.cupertino.widget.navigation

enum class FragmentSwitcherViewLoadState {
    DO_NOT_LOAD,
    SHOULD_LOAD,
    ALREADY_LOADED
}
