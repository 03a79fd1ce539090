/*
 * Builds the main settings screen. Each row is tied either to a value in the default shared
 * preferences or to navigation through the hosting MainActivity. For on/off rows, tapping the row
 * flips the switch, and only the switch's change listener saves the value. The three
 * recommendation switches behave as one choice: a local closure normalizes a provider name, checks
 * exactly one switch while a guard flag is set, and saves the result.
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

class SettingsFragment : SwitcherPostponeFragment() {

    /**
     * Set before any view exists. onCreateView pairs it with startPostponedEnterTransition on the
     * first pre-draw of the inflated view.
     */
    init {
        isPostponed = true
    }

    /**
     * Assigned only in onCreateView. onHiddenChanged reads it, so it throws if called before the
     * view is created.
     */
    lateinit var navigationBar: NavigationBar

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?
    ): View {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        navigationBar = view.findViewById(R.id.navigation_bar)
        val scrollView = view.findViewById<NestedScrollView>(R.id.settings_scroll)
        val libraryRefreshRow = view.findViewById<View>(R.id.row_library_refresh_on_launch)
        val libraryRefreshSwitch = view.findViewById<SettingsSwitchView>(R.id.library_refresh_switch)
        val youtubeLoginRow = view.findViewById<View>(R.id.row_account_youtube_login)
        val appearanceRow = view.findViewById<View>(R.id.row_appearance_ui)
        val recoYtRow = view.findViewById<View>(R.id.row_recommendation_youtube)
        val recoSpotifyRow = view.findViewById<View>(R.id.row_recommendation_spotify)
        val recoDeezerRow = view.findViewById<View>(R.id.row_recommendation_deezer)
        val recoYoutubeSwitch = view.findViewById<SettingsSwitchView>(R.id.recommendation_youtube_switch)
        val recoSpotifySwitch = view.findViewById<SettingsSwitchView>(R.id.recommendation_spotify_switch)
        val recoDeezerSwitch = view.findViewById<SettingsSwitchView>(R.id.recommendation_deezer_switch)
        val prefs = requireContext().getDefaultSharedPreferences()

        // Replaces the bar's own inset handling with a listener that returns the insets unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar) { _, insets -> insets }
        navigationBar.attach(scrollView)
        // The cast requires the host activity to be MainActivity.
        navigationBar.setOnReturnClickListener {
            (requireActivity() as MainActivity).fragmentSwitcherView.popCurrentFragment()
        }
        // The stored choice is applied before the listener is attached, so it is not written back.
        libraryRefreshSwitch.setChecked(prefs.getBoolean("settings_library_refresh_on_launch", false), animated = false)
        libraryRefreshSwitch.setOnCheckedChangeListener { checked ->
            prefs.edit().putBoolean("settings_library_refresh_on_launch", checked).apply()
        }
        // The row handler does not save anything itself; the new state is persisted only through
        // the switch listener above.
        libraryRefreshRow.setOnClickListener {
            libraryRefreshSwitch.setChecked(!libraryRefreshSwitch.checkedState, animated = true)
        }
        youtubeLoginRow.setOnClickListener {
            (requireActivity() as MainActivity).showContainer(YouTubeLoginFragment())
        }
        appearanceRow.setOnClickListener {
            (requireActivity() as MainActivity).fragmentSwitcherView
                .addFragmentToCurrentStack(UserInterfaceSettingsFragment())
        }

        // Set while the switches are updated programmatically so their listeners ignore the change
        var isUpdatingAlgoSwitches = false
        // Only "spotify" or "deezer", after trimming and lowercasing, keep their value. For
        // example, " Deezer " becomes deezer, while an empty or unknown string falls back to
        // youtube. Every call saves the normalized name.
        val applyEngineSelection = { rawProvider: String, animated: Boolean ->
            val provider = when (rawProvider.trim().lowercase()) {
                "spotify" -> "spotify"
                "deezer" -> "deezer"
                else -> "youtube"
            }
            isUpdatingAlgoSwitches = true
            recoYoutubeSwitch.setChecked(provider == "youtube", animated = animated)
            recoSpotifySwitch.setChecked(provider == "spotify", animated = animated)
            recoDeezerSwitch.setChecked(provider == "deezer", animated = animated)
            isUpdatingAlgoSwitches = false
            prefs.edit().putString("settings_recommendation_engine_provider", provider).apply()
        }
        // Runs before any switch listener is attached. A missing key reads as youtube, and the
        // normalized value is written back, so a stored " Spotify" is saved as spotify.
        applyEngineSelection(
            prefs.getString("settings_recommendation_engine_provider", "youtube").orEmpty(),
            false
        )
        recoYoutubeSwitch.setOnCheckedChangeListener { checked ->
            if (isUpdatingAlgoSwitches) return@setOnCheckedChangeListener
            if (checked) {
                applyEngineSelection("youtube", true)
            } else if (!recoSpotifySwitch.checkedState && !recoDeezerSwitch.checkedState) {
                // Switching the last checked provider off is undone, so one provider always stays
                // on.
                recoYoutubeSwitch.setChecked(true, animated = true)
            }
        }
        recoSpotifySwitch.setOnCheckedChangeListener { checked ->
            if (isUpdatingAlgoSwitches) return@setOnCheckedChangeListener
            if (checked) {
                applyEngineSelection("spotify", true)
            } else if (!recoYoutubeSwitch.checkedState && !recoDeezerSwitch.checkedState) {
                recoSpotifySwitch.setChecked(true, animated = true)
            }
        }
        recoDeezerSwitch.setOnCheckedChangeListener { checked ->
            if (isUpdatingAlgoSwitches) return@setOnCheckedChangeListener
            if (checked) {
                applyEngineSelection("deezer", true)
            } else if (!recoYoutubeSwitch.checkedState && !recoSpotifySwitch.checkedState) {
                recoDeezerSwitch.setChecked(true, animated = true)
            }
        }
        // Row taps select rather than toggle, so tapping the current provider's row keeps it on
        // and saves the same value again.
        recoYtRow.setOnClickListener {
            applyEngineSelection("youtube", true)
        }
        recoSpotifyRow.setOnClickListener {
            applyEngineSelection("spotify", true)
        }
        recoDeezerRow.setOnClickListener {
            applyEngineSelection("deezer", true)
        }

        view.doOnPreDraw {
            startPostponedEnterTransition()
        }

        return view
    }

    /**
     * Passes the hidden state straight to the navigation bar.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        navigationBar.onVisibilityChangedFromFragment(hidden)
    }
}
