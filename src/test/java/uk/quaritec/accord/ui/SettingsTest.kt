/*
 * Tests the settings pages, the recommendation-engine switches, the sign-in page and the
 * SettingsSwitchView control against MainActivity under Robolectric. The sign-in tests drive the
 * page's WebView by hand: they set cookies in CookieManager, call its JavaScript bridge by
 * reflection and fire onPageFinished. They then compare what was saved in the "youtube_auth"
 * preferences with the fields on the YouTube client. The activity is built in a field initializer
 * after binding the playback service, so each test instance gets its own activity.
 */
package uk.quaritec.accord.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import uk.dalletec.innertube.YouTube
import uk.quaritec.accord.Accord
import uk.quaritec.accord.bindPlaybackService
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.components.SettingsSwitchView
import uk.quaritec.accord.ui.fragments.SettingsFragment
import uk.quaritec.accord.ui.fragments.UserInterfaceSettingsFragment
import uk.quaritec.accord.ui.fragments.YouTubeLoginFragment
import uk.quaritec.accord.ui.fragments.getDefaultSharedPreferences
import uk.quaritec.libphonograph.read

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * JUnit makes a new instance for each test method, so this binding and activity build run once
     * per test.
     */
    private val activity = bindPlaybackService().let { Robolectric.buildActivity(MainActivity::class.java).setup().get() }.also { settle() }
    private val prefs = activity.getDefaultSharedPreferences()
    private val stack get() = activity.fragmentSwitcherView.subFragmentStack[0]
    /**
     * A getter, so each read returns the value saved at that moment.
     */
    private val engine get() = prefs.getString("settings_recommendation_engine_provider", null)

    private fun openSettings(): Fragment {
        activity.findViewById<View>(R.id.library_settings).performClick()
        settle()
        return stack.last()
    }

    private fun click(fragment: Fragment, id: Int) {
        fragment.requireView().findViewById<View>(id).performClick()
        settle()
    }

    private fun openLogin(): YouTubeLoginFragment {
        activity.showContainer(YouTubeLoginFragment())
        settle()
        // Returns the fragment the manager holds in the container, not the instance passed in.
        return activity.supportFragmentManager.findFragmentById(R.id.container) as YouTubeLoginFragment
    }

    private fun webView(login: Fragment) = login.requireView().findViewById<WebView>(R.id.login_webview)
    private fun status(login: Fragment) = login.requireView().findViewById<TextView>(R.id.login_status).text.toString()
    /**
     * Calls the WebViewClient's onPageFinished directly for the music page, as a finished page
     * load would.
     */
    private fun finishPage(login: Fragment) = shadowOf(webView(login)).webViewClient.onPageFinished(webView(login), MUSIC)
    private fun back() = activity.onBackPressedDispatcher.onBackPressed().also { settle() }
    /**
     * commit writes synchronously, so the cookie is saved before the login page is opened.
     */
    private fun storeCookie(cookie: String) =
        activity.getSharedPreferences("youtube_auth", 0).edit().putString("youtube_cookie", cookie).commit()

    @Test
    fun settingsOpensFromTheLibraryHomeAndItsReturnButtonPopsIt() {
        val settings = openSettings()
        assertTrue(settings is SettingsFragment && settings.isVisible)
        assertTrue(activity.fragmentSwitcherView.baseFragments[0].isHidden)
        click(settings, R.id.navigation_return)
        assertFalse(settings.isAdded)
        assertTrue(activity.fragmentSwitcherView.baseFragments[0].isVisible)
    }

    @Test
    fun exactlyOneRecommendationEngineStaysCheckedAndIsSaved() {
        // A blank engine value is saved first. Opening settings must replace it with the first
        // engine, check only that switch and save it.
        prefs.edit().putString("settings_recommendation_engine_provider", " ").commit()
        val settings = openSettings()
        val switches = listOf(R.id.recommendation_youtube_switch, R.id.recommendation_spotify_switch,
            R.id.recommendation_deezer_switch).map { settings.requireView().findViewById<SettingsSwitchView>(it) }
        fun checked() = switches.map { it.checkedState }
        assertEquals("youtube", engine)
        assertEquals(listOf(true, false, false), checked())
        // Tapping a row checks that row's switch and unchecks the other two.
        click(settings, R.id.row_recommendation_deezer)
        assertEquals("deezer", engine)
        assertEquals(listOf(false, false, true), checked())
        switches[1].performClick()
        assertEquals("spotify", engine)
        assertEquals(listOf(false, true, false), checked())
        // Turning off the only checked engine checks it again.
        switches[1].performClick()
        assertEquals("spotify", engine)
        assertEquals(listOf(false, true, false), checked())
    }

    @Test
    fun rowsToggleLibraryRefreshOpenSignInAndPushAppearance() {
        val settings = openSettings()
        click(settings, R.id.row_library_refresh_on_launch)
        assertTrue(settings.requireView().findViewById<SettingsSwitchView>(R.id.library_refresh_switch).checkedState)
        assertTrue(prefs.getBoolean("settings_library_refresh_on_launch", false))
        click(settings, R.id.row_account_youtube_login)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is YouTubeLoginFragment)
        // The login page is closed before the next row is tapped.
        activity.popContainerOrRemove()
        click(settings, R.id.row_appearance_ui)
        assertTrue(stack.last() is UserInterfaceSettingsFragment && stack.last().isVisible)
        assertTrue(settings.isHidden)
    }

    @Test
    fun fullScreenAlbumArtIsSavedFromItsRowOrItsSwitch() {
        click(openSettings(), R.id.row_appearance_ui)
        val appearance = stack.last()
        click(appearance, R.id.row_ui_fullscreen_album_art)
        // The default is false, so a true result proves the row saved the setting.
        assertTrue(prefs.getBoolean("settings_ui_fullscreen_album_art", false))
        click(appearance, R.id.ui_fullscreen_album_art_switch)
        // Here the default is true, so a false result proves the switch itself saved the change.
        assertFalse(prefs.getBoolean("settings_ui_fullscreen_album_art", true))
    }

    @Test
    fun signInWithSapisidIsStoredSetOnTheClientAndShown() {
        val login = openLogin()
        assertEquals("Not signed in", status(login))
        // The page registers a JavaScript interface named "AccordAuth". Its methods are reached by
        // reflection, with access forced open.
        val bridge = shadowOf(webView(login)).getJavascriptInterface("AccordAuth")
        fun report(method: String, value: String) =
            bridge.javaClass.getMethod(method, String::class.java).apply { isAccessible = true }.invoke(bridge, value)
        report("onVisitorData", "visitor")
        // The later empty value does not replace "visitor", as the checks below show.
        report("onVisitorData", "")
        // Only the part before "||" is kept, so "sync||user" is saved as "sync".
        report("onDataSyncId", "sync||user")
        // With only an HSID cookie, a finished page saves no cookie and sets none on the client.
        CookieManager.getInstance().setCookie(MUSIC, "HSID=h")
        finishPage(login)
        assertNull(read(activity).cookie)
        assertNull(YouTube.cookie)

        CookieManager.getInstance().setCookie(MUSIC, "SAPISID=s")
        finishPage(login)
        // The page finishes twice with SAPISID present, yet exactly one toast is shown.
        finishPage(login)
        val stored = read(activity)
        // cookieMap is built from the saved cookie string, so SAPISID maps to "s".
        assertEquals("s", YouTube.cookieMap["SAPISID"])
        assertEquals(stored.cookie, YouTube.cookie)
        assertEquals(listOf("visitor", "sync"), listOf(stored.visitorData, stored.dataSyncId))
        assertEquals(listOf("visitor", "sync"), listOf(YouTube.visitorData, YouTube.dataSyncId))
        assertEquals("Signed in", status(login))
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun logoutClearsTheSignInAndBackStepsThroughHistoryOrClosesOnceSignedIn() {
        storeCookie("SAPISID=s")
        YouTube.cookie = "SAPISID=s"
        CookieManager.getInstance().setCookie(MUSIC, "SAPISID=s")
        val login = openLogin()
        assertEquals("Signed in", status(login))
        click(login, R.id.btn_logout)
        assertEquals("Not signed in", status(login))
        assertNull(read(activity).cookie)
        assertNull(YouTube.cookie)
        // Logout also removes the cookie from CookieManager, not only from preferences and the
        // client.
        assertNull(CookieManager.getInstance().getCookie(MUSIC))

        val web = shadowOf(webView(login))
        // While the WebView can go back, Back steps back in its history and the page stays open.
        web.setCanGoBack(true)
        back()
        assertEquals(1, web.goBackInvocations)
        assertTrue(login.isAdded)
        web.setCanGoBack(false)
        back()
        assertFalse(login.isAdded)

        // When signed in, Back closes the page even though the WebView could still go back.
        storeCookie("SAPISID=s")
        val signedIn = openLogin()
        shadowOf(webView(signedIn)).setCanGoBack(true)
        back()
        assertFalse(signedIn.isAdded)
    }

    @Test
    fun storedSignInIsSetOnTheClientAtStart() {
        activity.getSharedPreferences("youtube_auth", 0).edit().putString("youtube_cookie", "SAPISID=s; HSID=h")
            .putString("youtube_visitor_data", "visitor").putString("youtube_data_sync_id", "sync").commit()
        (activity.application as Accord).onCreate()
        assertEquals("SAPISID=s; HSID=h", YouTube.cookie)
        // The saved cookie string is split into name and value pairs, here two of them.
        assertEquals(mapOf("SAPISID" to "s", "HSID" to "h"), YouTube.cookieMap)
        assertEquals(listOf("visitor", "sync"), listOf(YouTube.visitorData, YouTube.dataSyncId))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun switchSlidesWithOrWithoutAnimationAndReportsEveryChange() {
        // The switch is laid out by hand with no parent, so it can be drawn straight into a bitmap
        // of the same size.
        val switch = SettingsSwitchView(activity, null).apply { layout(0, 0, 51, 31) }
        val changes = mutableListOf<Boolean>()
        switch.setOnCheckedChangeListener { changes += it }
        fun startColor() = Bitmap.createBitmap(51, 31, Bitmap.Config.ARGB_8888).also { switch.draw(Canvas(it)) }.getPixel(15, 15)
        val thumb = activity.getColor(R.color.switch_thumb)
        switch.performClick()
        assertTrue(switch.checkedState)
        // Right after the click the state is checked, but the sampled pixel still shows the thumb
        // colour because the animation has not run yet. After settle it shows the "on" colour.
        assertEquals(thumb, startColor())
        settle()
        assertEquals(activity.getColor(R.color.switch_on), startColor())
        // A change made without animation redraws at once.
        switch.setChecked(false, animated = false)
        assertEquals(thumb, startColor())
        // Setting the same value again reports nothing, so the listener saw exactly two changes.
        switch.setChecked(false, animated = false)
        assertEquals(listOf(true, false), changes)
    }

    private companion object {
        const val MUSIC = "https://music.youtube.com/"
    }
}
