/*
 * Hosts a Google sign-in page in a WebView and, once a page under MUSIC_URL has a cookie
 * containing SAPISID, saves that cookie with visitor data and data sync id to the "youtube_auth"
 * preferences and copies them into the YouTube object's fields. After every finished page,
 * injected JavaScript reports the page's yt.config_ values through the AccordAuth bridge, and
 * these take precedence over the values returned by read. refreshStatus derives the status label,
 * close-button text and logout visibility from the cookie returned by read. Logout clears the
 * WebView cookies, the preferences, the YouTube fields and the cached values, then reloads the
 * sign-in page.
 */
package uk.quaritec.accord.ui.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import uk.dalletec.innertube.YouTube
import uk.dalletec.innertube.utils.parseCookieString
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.MainActivity
import uk.quaritec.libphonograph.read

class YouTubeLoginFragment : Fragment() {
    private lateinit var closeButton: TextView
    private lateinit var logoutButton: TextView
    private lateinit var statusText: TextView
    private lateinit var progressBar: ProgressBar
    /**
     * Nullable because onDestroyView destroys and clears it, so later users such as logout and the
     * back callback reach it through safe calls.
     */
    private var webView: WebView? = null
    private var backCallback: BackCallback? = null
    /**
     * Filled by the AccordAuth bridge and kept until logout, so a later page without yt.config_
     * does not erase them.
     */
    private var latestVisitorData: String? = null
    private var latestDataSyncId: String? = null
    /**
     * Last cookie that triggered the success toast, so reloading a page with the same cookie does
     * not show it again.
     */
    private var lastSavedCookie: String? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.fragment_youtube_login, container, false)
        closeButton = view.findViewById(R.id.btn_close)
        logoutButton = view.findViewById(R.id.btn_logout)
        statusText = view.findViewById(R.id.login_status)
        progressBar = view.findViewById(R.id.login_progress)

        closeButton.setOnClickListener { (requireActivity() as MainActivity).popContainerOrRemove() }
        logoutButton.setOnClickListener {
            CookieManager.getInstance().apply {
                removeAllCookies(null)
                flush()
            }
            // Clears the stored cookie as well, so refreshStatus below reports logged out and the
            // back callback no longer closes immediately.
            requireContext().getSharedPreferences("youtube_auth", Context.MODE_PRIVATE).edit().clear().apply()
            YouTube.cookie = null
            YouTube.cookieMap = emptyMap()
            YouTube.visitorData = null
            YouTube.dataSyncId = null
            latestVisitorData = null
            latestDataSyncId = null
            lastSavedCookie = null
            refreshStatus()
            // Reloads the sign-in page so another account can be used without reopening the
            // fragment.
            webView?.loadUrl(AUTH_URL)
        }

        webView = view.findViewById<WebView>(R.id.login_webview).also { webView ->
            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                setAcceptThirdPartyCookies(webView, true)
            }

            webView.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                builtInZoomControls = false
                displayZoomControls = false
                loadsImagesAutomatically = true
            }

            // Blank or null values are ignored, so an earlier non-blank value is kept.
            webView.addJavascriptInterface(object {
                @JavascriptInterface
                fun onVisitorData(value: String?) {
                    if (!value.isNullOrBlank()) latestVisitorData = value
                }

                @JavascriptInterface
                fun onDataSyncId(value: String?) {
                    if (!value.isNullOrBlank()) {
                        // Only the part before "||" is kept
                        val separator = value.indexOf("||")
                        // For example "abc||def" keeps "abc", while "abc" without a separator is
                        // kept whole.
                        latestDataSyncId = if (separator != -1) value.substring(0, separator) else value
                    }
                }
            }, "AccordAuth")

            webView.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(
                    webView: WebView,
                    newProgress: Int,
                ) {
                    progressBar.setProgress(newProgress)
                    // The bar disappears once loading reaches 100 and reappears when the next page
                    // starts.
                    progressBar.isVisible = newProgress < 100
                }
            }

            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(
                    webView: WebView,
                    url: String?,
                ) {
                    // Hands the page's visitor data and data sync id over to the JS bridge
                    webView.loadUrl(
                        "javascript:if(window.yt&&window.yt.config_){" +
                            "AccordAuth.onVisitorData(window.yt.config_.VISITOR_DATA);" +
                            "AccordAuth.onDataSyncId(window.yt.config_.DATASYNC_ID);" +
                            "}",
                    )
                    // Only pages under MUSIC_URL are checked, which is where AUTH_URL continues to
                    // after sign-in.
                    if (url?.startsWith(MUSIC_URL) != true) return
                    val cookie = CookieManager.getInstance().getCookie(url)
                    // A cookie without SAPISID is not counted as a login, so nothing is saved and
                    // only the status is refreshed.
                    if (cookie.isNullOrBlank() || !parseCookieString(cookie).containsKey("SAPISID")) {
                        refreshStatus()
                        return
                    }
                    val current = read(requireContext())
                    // Values sent by the bridge are preferred and the results of read are the
                    // fallback, so a page that did not report them keeps the stored ones.
                    val visitorData = latestVisitorData ?: current.visitorData
                    val dataSyncId = latestDataSyncId ?: current.dataSyncId
                    // Blank values are written as null, so a blank is not stored as a value.
                    requireContext().getSharedPreferences("youtube_auth", Context.MODE_PRIVATE).edit()
                        .putString("youtube_cookie", cookie.ifBlank { null })
                        .putString("youtube_visitor_data", visitorData?.ifBlank { null })
                        .putString("youtube_data_sync_id", dataSyncId?.ifBlank { null })
                        .apply()
                    YouTube.cookie = cookie
                    YouTube.cookieMap = parseCookieString(cookie)
                    YouTube.visitorData = visitorData
                    YouTube.dataSyncId = dataSyncId
                    refreshStatus()
                    // The toast appears only when the cookie differs from the last one seen by
                    // this fragment; a reload with an unchanged cookie shows nothing.
                    if (cookie.isNotBlank() && cookie != lastSavedCookie) {
                        lastSavedCookie = cookie
                        Toast.makeText(requireContext(), R.string.settings_account_login_success, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            webView.loadUrl(AUTH_URL)
        }

        refreshStatus()
        backCallback = BackCallback(enabled = true, fragment = this).also {
            requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, it)
        }
        return view
    }

    /**
     * Clients and the bridge are replaced or removed before destroy so no callback reaches this
     * fragment after its view is gone.
     */
    override fun onDestroyView() {
        backCallback = null
        webView?.run {
            stopLoading()
            webChromeClient = WebChromeClient()
            webViewClient = WebViewClient()
            removeJavascriptInterface("AccordAuth")
            destroy()
        }
        webView = null
        super.onDestroyView()
    }

    private fun refreshStatus() {
        val cookie = read(requireContext()).cookie
        // Uses the same test as onPageFinished: a non-blank cookie that contains SAPISID.
        val loggedIn = !cookie.isNullOrBlank() && parseCookieString(cookie).containsKey("SAPISID")
        statusText.text = if (loggedIn) {
            getText(R.string.settings_account_status_logged_in)
        } else {
            getText(R.string.settings_account_status_logged_out)
        }
        closeButton.text = if (loggedIn) {
            getText(R.string.settings_account_done)
        } else {
            getText(R.string.cancel)
        }
        logoutButton.isVisible = loggedIn
    }

    /**
     * Registered with viewLifecycleOwner, so it is removed along with the view.
     */
    private class BackCallback(
        enabled: Boolean,
        private val fragment: YouTubeLoginFragment,
    ) : OnBackPressedCallback(enabled) {
        override fun handleOnBackPressed() {
            // Any non-blank stored cookie closes the fragment, even one without SAPISID; otherwise
            // back walks the WebView history and closes only when there is none, and nothing
            // happens if the WebView is already gone.
            if (!read(fragment.requireContext()).cookie.isNullOrBlank()) {
                (fragment.requireActivity() as MainActivity).popContainerOrRemove()
            } else {
                fragment.webView?.apply {
                    if (canGoBack()) {
                        goBack()
                    } else {
                        (fragment.requireActivity() as MainActivity).popContainerOrRemove()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The continue parameter sends the browser to music.youtube.com after sign-in, which lets
         * onPageFinished capture the cookie there.
         */
        private const val AUTH_URL = "https://accounts.google.com/ServiceLogin?continue=https%3A%2F%2Fmusic.youtube.com"
        private const val MUSIC_URL = "https://music.youtube.com"
    }
}
