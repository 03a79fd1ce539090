/*
 * Builds the user interface settings screen, which has one switch for full-screen album art stored
 * under settings_ui_fullscreen_album_art in the default shared preferences. The switch is set from
 * the stored value without animation before its listener is attached, so only later changes are
 * saved. A row tap flips the switch and leaves saving to that listener. Back navigation pops the
 * screen from MainActivity's switcher.
 */
package uk.quaritec.accord.ui.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.ViewCompat
import androidx.core.view.doOnPreDraw
import androidx.core.widget.NestedScrollView

import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.MainActivity
import uk.quaritec.accord.ui.components.NavigationBar
import uk.quaritec.accord.ui.components.SettingsSwitchView
import uk.quaritec.cupertino.widget.navigation.SwitcherPostponeFragment

class UserInterfaceSettingsFragment : SwitcherPostponeFragment() {
    init {
        isPostponed = true
    }

    lateinit var navigationBar: NavigationBar

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?
    ): View {
        val view = inflater.inflate(R.layout.fragment_settings_user_interface, container, false)
        navigationBar = view.findViewById(R.id.navigation_bar)
        val scrollView = view.findViewById<NestedScrollView>(R.id.settings_ui_scroll)
        val fullscreenRow = view.findViewById<View>(R.id.row_ui_fullscreen_album_art)
        val fullscreenSwitch = view.findViewById<SettingsSwitchView>(R.id.ui_fullscreen_album_art_switch)
        val prefs = requireContext().getDefaultSharedPreferences()

        // Replaces the bar's own inset handling with a listener that returns the insets unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar) { _, insets -> insets }
        navigationBar.attach(scrollView)
        navigationBar.setOnReturnClickListener {
            (requireActivity() as MainActivity).fragmentSwitcherView.popCurrentFragment()
        }

        fullscreenSwitch.setChecked(
            prefs.getBoolean("settings_ui_fullscreen_album_art", false),
            animated = false
        )
        fullscreenSwitch.setOnCheckedChangeListener { checked ->
            prefs.edit().putBoolean("settings_ui_fullscreen_album_art", checked).apply()
        }
        fullscreenRow.setOnClickListener {
            fullscreenSwitch.setChecked(!fullscreenSwitch.checkedState, animated = true)
        }

        // Starts the enter transition held back by isPostponed once the view is about to draw.
        view.doOnPreDraw {
            startPostponedEnterTransition()
        }
        return view
    }

    /**
     * Reads navigationBar, so it must run only after onCreateView has assigned it.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        navigationBar.onVisibilityChangedFromFragment(hidden)
    }
}
