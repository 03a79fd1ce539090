/*
 * Hosts the paged library and search screens, the full player, and a back-stack container for
 * pages opened over everything. It connects a MediaController to PlaybackService asynchronously
 * and hands it to the full player once the connection completes. onDestroy releases the
 * controller. The back button closes container pages first, then pages in the switcher's current
 * stack, and only then falls through to the default handling.
 */
package uk.quaritec.accord.ui

import android.content.ComponentName
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import uk.quaritec.accord.Accord
import uk.quaritec.accord.logic.services.PlaybackService
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.components.player.FullPlayer
import uk.quaritec.accord.ui.fragments.LibraryFragment
import uk.quaritec.accord.ui.fragments.SearchFragment
import uk.quaritec.cupertino.widget.navigation.FragmentSwitcherView
import uk.quaritec.cupertino.widget.navigation.SetupLayoutChangeListener

class MainActivity : AppCompatActivity() {

    /**
     * This is set in onCreate after the layout is inflated. BrowseAdapter reaches it through its
     * context.
     */
    lateinit var fragmentSwitcherView: FragmentSwitcherView
    /**
     * The controller is null until the connection completes, after a failed connection, and after
     * onDestroy.
     */
    var player: MediaController? = null
    /**
     * The future is kept so that onDestroy can release the controller even while the connection is
     * still pending.
     */
    private var playerFuture: ListenableFuture<MediaController>? = null
    val mLibraryHelper get() = (application as Accord).reader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val fullPlayer = findViewById<FullPlayer>(R.id.full_player)
        val future = MediaController.Builder(this, SessionToken(this, ComponentName(this, PlaybackService::class.java)))
            .setListener(fullPlayer).buildAsync()
        playerFuture = future
        // A service that can't be reached leaves the player null; its callers then do nothing.
        future.addListener({ player = runCatching { future.get() }.getOrNull(); fullPlayer.player = player }, mainExecutor)
        fragmentSwitcherView = findViewById(R.id.fragment_switcher)
        // After a recreation the switcher restores its pages from its saved state and skips this.
        fragmentSwitcherView.addOnLayoutChangeListener(SetupLayoutChangeListener(fragmentSwitcherView,
            mutableListOf(LibraryFragment(), SearchFragment()), mutableListOf("library", "search"), this))
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Container pages sit above the switcher, so they are closed first.
                if (supportFragmentManager.backStackEntryCount > 0) {
                    popContainerOrRemove()
                } else if (!fragmentSwitcherView.popCurrentFragment()) {
                    // The callback disables itself, so the dispatcher passes this press to the
                    // next callback or to the activity's default handling. It then re-enables
                    // itself so that later presses come back here.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }

    override fun onDestroy() {
        // releaseFuture releases the controller whether or not it has connected yet.
        playerFuture?.let(MediaController::releaseFuture)
        player = null
        super.onDestroy()
    }

    /** Shows [fragment] over the whole app, above the pages and the player. */
    fun showContainer(fragment: Fragment) {
        // Every page is added under the same back-stack name, which removeContainer relies on.
        supportFragmentManager.beginTransaction()
            .add(R.id.container, fragment)
            .addToBackStack(CONTAINER)
            .commit()
    }

    /** Closes the topmost container page. */
    fun popContainerOrRemove() {
        // This pops the topmost entry of any name.
        supportFragmentManager.popBackStack()
    }

    /** Closes every container page. */
    fun removeContainer() {
        // An inclusive pop by name removes all the consecutive entries that share the name, so one
        // call clears every page added by showContainer.
        supportFragmentManager.popBackStack(CONTAINER, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    private companion object {
        const val CONTAINER = "container"
    }
}
