/*
 * Shows an online album screen: it reads a browse id and title from its arguments, builds the
 * header and track list, then fetches the album page from YouTube and fills the views, the track
 * adapter and the play and shuffle buttons from the result. The fragment starts postponed and
 * calls notifyContentLoaded at most once. That happens either right away when there is no browse
 * id, or after the fetch ends, whether it succeeded or not. Play and shuffle replace the player's
 * queue with currentTracks, which only a successful fetch sets.
 */
package uk.quaritec.accord.ui.fragments.browse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.doOnLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil3.load
import kotlin.random.Random
import kotlinx.coroutines.launch
import uk.dalletec.innertube.YouTube
import uk.dalletec.innertube.models.SongItem
import uk.quaritec.accord.logic.player.LrcUtils
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.fragments.SearchItemClickListener
import uk.quaritec.accord.ui.MainActivity
import uk.quaritec.accord.ui.components.NavigationBar
import uk.quaritec.cupertino.widget.button.OverlayTextPillButton
import uk.quaritec.cupertino.widget.navigation.SwitcherPostponeFragment

class OnlineAlbumDetailFragment : SwitcherPostponeFragment() {
    private lateinit var headerArt: ImageView
    private lateinit var titleView: TextView
    private lateinit var artistView: TextView
    private lateinit var metaView: TextView
    private lateinit var quoteView: TextView
    private lateinit var moreView: TextView
    private lateinit var playButton: OverlayTextPillButton
    private lateinit var shuffleButton: OverlayTextPillButton
    private lateinit var recyclerView: RecyclerView
    private lateinit var scrollView: NestedScrollView
    private lateinit var headerContainer: View
    private lateinit var progressBar: ProgressBar
    private lateinit var rowButtons: View
    private lateinit var navigationBar: NavigationBar


    /**
     * The adapter is a fragment property, so it and the items it was given survive when the view
     * is rebuilt.
     */
    private val trackAdapter = AlbumDetailFragment.AlbumTrackAdapter(this)

    /**
     * Guards notifyContentLoaded so a rebuilt view, or a second load, does not signal the switcher
     * again.
     */
    private var didLoadOnce = false
    /**
     * Stays empty until loadAlbum gets a page; playTracks reads it and does nothing while it is
     * empty.
     */
    private var currentTracks: List<SongItem> = emptyList()
    private var currentDescription: String = ""
    private var currentTitle: String = ""
    private var descriptionSpanApplied: Boolean = false

    init {
        // The switcher is held back from showing this fragment until notifyContentLoaded is called
        // from onCreateView or loadAlbum.
        isPostponed = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.fragment_browse_online_album, container, false)

        headerArt = view.findViewById(R.id.ivHeaderArt)
        titleView = view.findViewById(R.id.tvAlbumTitle)
        artistView = view.findViewById(R.id.tvAlbumArtist)
        metaView = view.findViewById(R.id.tvMeta)
        quoteView = view.findViewById(R.id.tvQuote)
        moreView = view.findViewById(R.id.tvMore)
        playButton = view.findViewById(R.id.btnPlay)
        shuffleButton = view.findViewById(R.id.btnShuffle)
        recyclerView = view.findViewById(R.id.rvTracks)
        scrollView = view.findViewById(R.id.scrollContainer)
        headerContainer = view.findViewById(R.id.headerContainer)
        progressBar = view.findViewById(R.id.progressBar)
        rowButtons = view.findViewById(R.id.rowButtons)
        navigationBar = view.findViewById(R.id.navigation_bar)
        navigationBar.applyInsets()
        navigationBar.setOnReturnClickListener {
            (requireActivity() as MainActivity).fragmentSwitcherView.popCurrentFragment()
        }

        // Missing arguments become empty strings; album_artist and album_thumbnail, which create
        // also stores, are not read here.
        val title = requireArguments().getString("album_title").orEmpty()
        val browseId = requireArguments().getString("album_browse_id").orEmpty()
        titleView.text = title
        navigationBar.setTitle(title)
        quoteView.visibility = View.GONE
        moreView.visibility = View.GONE
        val openDescription = { openDescriptionSheet() }
        quoteView.setOnClickListener { openDescription() }
        moreView.setOnClickListener { openDescription() }

        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = trackAdapter
        trackAdapter.onMenuClick = { anchor, track -> SearchItemClickListener(14, this, track).onClick(anchor) }
        navigationBar.attach(scrollView)

        // Header takes 70% of the screen height
        val height = (resources.displayMetrics.heightPixels * 0.7f).toInt()
        // With a 2400 px tall screen the header becomes 1680 px; layoutParams is reassigned only
        // when the height differs, since reassigning asks for a new layout.
        val lpContainer = headerContainer.layoutParams
        if (lpContainer.height != height) {
            lpContainer.height = height
            headerContainer.layoutParams = lpContainer
        }

        // Start collapsing the navigation bar shortly before the album title reaches it
        headerContainer.doOnLayout {
            val headerContent = headerContainer.findViewById<View>(R.id.headerContent)
            val albumTitle = headerContent.findViewById<View>(R.id.tvAlbumTitle)
            val titleTop = (headerContent.top + albumTitle.top).toFloat()
            // The title's top is summed across both parents to get its offset inside the header.
            // For example, a content top of 1200 and a title top of 40 give 1240; with a 100 px
            // bar, 1240 - 45 = 1195. A negative result is clamped to 0.
            val offset = (titleTop - navigationBar.height * 0.45f).toInt().coerceAtLeast(0)
            navigationBar.setCollapseStartOffsetPx(offset)
        }
        // Both buttons stay disabled until loadAlbum receives a non-empty track list.
        playButton.isEnabled = false
        shuffleButton.isEnabled = false
        playButton.setOnClickListener { playTracks(0, shuffle = false) }
        shuffleButton.setOnClickListener { playTracks(0, shuffle = true) }

        progressBar.visibility = View.VISIBLE
        // Without a browse id nothing is fetched, so the spinner is hidden and loading is reported
        // at once.
        if (browseId.isBlank()) {
            if (!didLoadOnce) {
                didLoadOnce = true
                progressBar.visibility = View.GONE
                notifyContentLoaded()
            }
        } else {
            // The view's lifecycle scope cancels the fetch when the view is destroyed, so
            // loadAlbum does not write into views that are gone.
            viewLifecycleOwner.lifecycleScope.launch {
                loadAlbum(browseId)
            }
        }

        // Use headerArt (ImageView) as the background source for buttons
        playButton.setBackgroundView(headerArt)
        shuffleButton.setBackgroundView(headerArt)

        return view
    }

    private suspend fun loadAlbum(browseId: String) {
        // getOrNull turns a failed request into null; the argument title then stays and the
        // buttons stay disabled.
        val page = YouTube.album(browseId).getOrNull()
        if (page != null) {
            currentTitle = page.album.title
            currentTracks = page.songs
            titleView.text = currentTitle
            navigationBar.setTitle(currentTitle)
            // A null artist list gives an empty string; several names are joined with ", ".
            artistView.text = page.album.artists.orEmpty().joinToString { it.name }
            headerArt.load(page.album.thumbnail)
            trackAdapter.submitItems(currentTracks)
            playButton.isEnabled = currentTracks.isNotEmpty()
            shuffleButton.isEnabled = currentTracks.isNotEmpty()
        }
        // Runs on success and on failure alike, so the screen is never left postponed after a
        // fetch.
        progressBar.visibility = View.GONE
        if (!didLoadOnce) {
            didLoadOnce = true
            notifyContentLoaded()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Pass visibility state to NavigationBar
        navigationBar.onVisibilityChangedFromFragment(hidden)
    }

    private fun openDescriptionSheet() {
        // With a blank description, a tap on the quote or the more link does nothing.
        if (currentDescription.isBlank()) {
            return
        }
        (requireActivity() as MainActivity).showContainer(
            AlbumDescriptionFragment().apply {
                arguments = Bundle().apply {
                    putString("title", currentTitle)
                    putString("description", currentDescription)
                }
            }
        )
    }

    private fun playTracks(startIndex: Int, shuffle: Boolean) {
        val activity = requireActivity() as MainActivity
        // Returns without effect when the activity has no player.
        val player = activity.player ?: return
        if (currentTracks.isEmpty()) return
        // shuffled returns a new list, so currentTracks keeps album order for later plays.
        val tracks = if (shuffle) currentTracks.shuffled(Random(System.currentTimeMillis())) else currentTracks
        // The empty check above keeps lastIndex at 0 or more; coerceIn would throw on the range
        // 0..-1. With 10 tracks, index 15 becomes 9, and a shuffled queue always starts at 0.
        val startPosition = if (shuffle) 0 else startIndex.coerceIn(0, tracks.lastIndex)
        val items = tracks.map(LrcUtils::toMediaItem)
        // C.TIME_UNSET starts the chosen item at its default position.
        player.setMediaItems(items, startPosition, C.TIME_UNSET)
        player.prepare()
        player.play()
    }

    class OnlineAlbumTrackRow {
        /**
         * Looks up the number, title and menu button views of a track row once, when the holder is
         * created.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val trackNumber: TextView = view.findViewById(R.id.track_number)
            val title: TextView = view.findViewById(R.id.title)
            val menuButton: View = view.findViewById(R.id.menu_btn)
        }
    }

    companion object {
        /**
         * A null thumbnail URL is stored as an empty string, so the argument is never null.
         */
        fun create(browseId: String, title: String, artistName: String, thumbnailUrl: String?) =
            OnlineAlbumDetailFragment().apply {
                arguments = Bundle().apply {
                    putString("album_browse_id", browseId)
                    putString("album_title", title)
                    putString("album_artist", artistName)
                    putString("album_thumbnail", thumbnailUrl.orEmpty())
                }
            }

        /**
         * The key falls back from mediaId to the request URI and then to the item's hash code. An
         * item with a blank mediaId and no local configuration gets its hashCode as a string.
         */
        fun buildSongKey(item: MediaItem): String {
            if (item.mediaId.isNotBlank()) return item.mediaId
            val uri = item.localConfiguration?.uri?.toString()
            return uri ?: item.hashCode().toString()
        }
    }
}
