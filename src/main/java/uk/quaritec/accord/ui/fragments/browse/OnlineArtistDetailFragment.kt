/*
 * Shows an online artist page: a header image, a list of top songs, horizontal rows of albums and
 * singles, and a card for the first release. onCreateView binds the views, reads the artist id and
 * name from the fragment arguments and wires the click handlers. It then launches a coroutine that
 * fetches the artist page and fills the adapters and the state fields. The play button starts the
 * top songs at first, but when the songs section has a more endpoint it fetches the full song list
 * by following continuation pages. That list is kept in allArtistSongs, so later plays skip the
 * fetch. Tapping an album, a single or the latest card pushes an album detail fragment onto the
 * current stack.
 */
package uk.quaritec.accord.ui.fragments.browse

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.doOnLayout
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.session.MediaController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil3.load

import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

import kotlinx.coroutines.launch

import uk.dalletec.innertube.YouTube
import uk.dalletec.innertube.models.AlbumItem
import uk.dalletec.innertube.models.BrowseEndpoint
import uk.dalletec.innertube.models.SongItem
import uk.dalletec.innertube.models.YTItem
import uk.dalletec.innertube.pages.ArtistItemsContinuationPage
import uk.quaritec.accord.logic.player.toMediaItem
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.MainActivity
import uk.quaritec.accord.ui.components.NavigationBar
import uk.quaritec.cupertino.widget.navigation.SwitcherPostponeFragment

/**
 * The state fields are written by the load coroutine in onCreateView and read later by the click
 * handlers and playTopSongs, so each handler must cope with the state from before that load.
 */
class OnlineArtistDetailFragment : SwitcherPostponeFragment() {

    private lateinit var headerArt: ImageView
    private lateinit var artistNameView: TextView
    private lateinit var playButton: FloatingActionButton
    private lateinit var latestAddButton: MaterialButton
    private lateinit var latestCard: View
    private lateinit var latestCover: ImageView
    private lateinit var latestDateView: TextView
    private lateinit var latestTitleView: TextView
    private lateinit var latestCountView: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var scrollView: NestedScrollView
    private lateinit var headerContainer: View
    private lateinit var albumsContainer: View
    private lateinit var albumsRecycler: RecyclerView
    private lateinit var singlesContainer: View
    private lateinit var singlesRecycler: RecyclerView
    private lateinit var singlesHeader: View
    private lateinit var singlesChevron: ImageView
    private lateinit var topSongsHeader: View
    private lateinit var albumsHeader: View
    private lateinit var albumsChevron: ImageView
    private lateinit var navigationBar: NavigationBar

    /**
     * The song adapter is given this fragment itself, while the album and single adapters are
     * given a callback that opens the tapped album.
     */
    private val songAdapter = AlbumDetailFragment.AlbumTrackAdapter(this)
    private val albumAdapter = AlbumDetailFragment.AlbumTrackAdapter { item: AlbumItem ->
        openAlbumDetail(item)
    }
    private val singleAdapter = AlbumDetailFragment.AlbumTrackAdapter { item: AlbumItem ->
        openAlbumDetail(item)
    }
    private var albumItems: List<AlbumItem> = emptyList()
    private var topSongs: List<SongItem> = emptyList()
    /**
     * Stays empty until a full song fetch returns at least one song; once it is filled,
     * playTopSongs plays from it without fetching again.
     */
    private var allArtistSongs: List<SongItem> = emptyList()
    private var latestAlbumItem: AlbumItem? = null
    /**
     * Holds the more endpoint of the songs section; when it is null, playback is limited to
     * topSongs.
     */
    private var songsMoreEndpoint: BrowseEndpoint? = null
    private var currentArtistId: String = ""
    private var currentArtistName: String = ""
    private var didLoadOnce = false
    /**
     * Set while a full song fetch is running, so repeated taps cannot start a second fetch.
     */
    private var isLoadingAllSongs = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.fragment_browse_artist, container, false)
        headerArt = view.findViewById(R.id.ivHeaderArt)
        artistNameView = view.findViewById(R.id.tvArtistName)
        playButton = view.findViewById(R.id.btnPlay)
        latestCard = view.findViewById(R.id.latestCard)
        latestCover = view.findViewById(R.id.ivLatestCover)
        latestDateView = view.findViewById(R.id.tvLatestDate)
        latestTitleView = view.findViewById(R.id.tvLatestTitle)
        latestCountView = view.findViewById(R.id.tvLatestCount)
        latestAddButton = view.findViewById(R.id.btnLatestAdd)
        recyclerView = view.findViewById(R.id.rvSongs)
        scrollView = view.findViewById(R.id.scrollContainer)
        headerContainer = view.findViewById(R.id.headerContainer)
        progressBar = view.findViewById(R.id.progressBar)
        // Stays visible until the fetch finishes, and is hidden whether or not the fetch
        // succeeded.
        progressBar.visibility = View.VISIBLE
        albumsContainer = view.findViewById(R.id.albumsContainer)
        albumsRecycler = view.findViewById(R.id.rvAlbums)
        albumsRecycler.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        albumsRecycler.setHasFixedSize(true)
        albumsRecycler.adapter = albumAdapter
        singlesContainer = view.findViewById(R.id.singlesContainer)
        singlesHeader = view.findViewById(R.id.singlesHeader)
        val singlesTitle: TextView = view.findViewById(R.id.tvSinglesTitle)
        singlesChevron = view.findViewById(R.id.singlesChevron)
        singlesRecycler = view.findViewById(R.id.rvSingles)
        singlesRecycler.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        singlesRecycler.setHasFixedSize(true)
        singlesRecycler.adapter = singleAdapter
        topSongsHeader = view.findViewById(R.id.topSongsHeader)
        albumsHeader = view.findViewById(R.id.albumsHeader)
        albumsChevron = view.findViewById(R.id.ivAlbumsChevron)
        navigationBar = view.findViewById(R.id.navigation_bar)
        // Only the left and right system bar insets become padding, and the insets are returned
        // unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(left = systemBars.left, right = systemBars.right)
            insets
        }
        navigationBar.setOnReturnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
        // Missing arguments fall back to empty strings rather than failing.
        currentArtistId = requireArguments().getString(ARG_ARTIST_ID) ?: ""
        currentArtistName = requireArguments().getString(ARG_ARTIST_NAME) ?: ""
        artistNameView.text = currentArtistName
        navigationBar.setTitle(currentArtistName)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = songAdapter
        navigationBar.attach(scrollView)
        // The header takes 60% of the screen height; a 2400 px tall display gives a 1440 px
        // header.
        val headerHeight = (resources.displayMetrics.heightPixels * 0.60f).toInt()
        val headerLayoutParams = headerContainer.layoutParams
        if (headerLayoutParams.height != headerHeight) {
            headerLayoutParams.height = headerHeight
            headerContainer.layoutParams = headerLayoutParams
        }

        // The bar's height is only known after layout. With a 1440 px header and a 160 px bar,
        // collapsing starts at 1280 px; coerceAtLeast keeps the offset at 0 if the bar is taller
        // than the header.
        navigationBar.doOnLayout {
            val navHeight = navigationBar.height
            val overlap = (headerHeight - navHeight).coerceAtLeast(0)
            navigationBar.setCollapseStartOffsetPx(overlap)
        }
        // Play stays disabled until the fetch shows there is at least one top song.
        playButton.isEnabled = false
        playButton.setOnClickListener {
            playTopSongs(0)
        }
        latestAddButton.setOnClickListener {}
        latestCard.setOnClickListener {
            latestAlbumItem?.let { openAlbumDetail(it) }
        }
        topSongsHeader.setOnClickListener {
            scrollView.smoothScrollTo(0, topSongsHeader.top)
        }
        albumsHeader.setOnClickListener {
            // Does nothing until the fetch has loaded at least one album.
            if (albumItems.isNotEmpty()) {
                (requireActivity() as MainActivity).fragmentSwitcherView.addFragmentToCurrentStack(
                    OnlineArtistAlbumsFragment.create(currentArtistId, currentArtistName)
                )
            }
        }
        singlesHeader.setOnClickListener {
            scrollView.smoothScrollTo(0, singlesContainer.top)
        }
        // The id is copied into a local so the coroutine reads a fixed value.
        val artistId = currentArtistId
        viewLifecycleOwner.lifecycleScope.launch {
            // getOrNull turns a failed request into null. The early return then leaves every list
            // empty and the play button disabled.
            val artistPage = YouTube.artist(artistId).getOrNull()
            progressBar.visibility = View.GONE
            if (artistPage == null) return@launch
            didLoadOnce = true
            headerArt.load(artistPage.artist.thumbnail)

            // The songs section is the first section that holds any SongItem; other item types in
            // it are dropped.
            val songsSection = artistPage.sections.firstOrNull { section -> section.items.any { it is SongItem } }
            topSongs = songsSection?.items?.filterIsInstance<SongItem>().orEmpty()
            songsMoreEndpoint = songsSection?.moreEndpoint
            songAdapter.submitItems(topSongs)

            // The first section holding albums is treated as albums, the second as singles
            val albumSections = artistPage.sections.filter { section -> section.items.any { it is AlbumItem } }
            val albums = albumSections.getOrNull(0)?.items?.filterIsInstance<AlbumItem>().orEmpty()
            val singles = albumSections.getOrNull(1)?.items?.filterIsInstance<AlbumItem>().orEmpty()
            albumItems = albums
            albumAdapter.submitItems(albums)
            albumsContainer.isVisible = albums.isNotEmpty()
            singleAdapter.submitItems(singles)
            singlesContainer.isVisible = singles.isNotEmpty()

            // The latest card shows the first album, or the first single when there are no albums,
            // and is hidden when both lists are empty.
            latestAlbumItem = (albums + singles).firstOrNull()
            latestCard.isVisible = latestAlbumItem != null
            latestAlbumItem?.let { item ->
                latestTitleView.text = item.title
                // A missing year shows as empty text.
                latestDateView.text = item.year?.toString().orEmpty()
                latestCover.load(item.thumbnail)
            }
            playButton.isEnabled = topSongs.isNotEmpty()
        }
        return view
    }

    override fun onHiddenChanged(hidden: Boolean) {
        navigationBar.onVisibilityChangedFromFragment(hidden)
    }

    // Follows continuation tokens until none is left, a token repeats or a page fails to load
    private suspend fun collectArtistItems(endpoint: BrowseEndpoint): List<YTItem> {
        // If the first page fails, the result is an empty list.
        val firstPage = YouTube.artistItems(endpoint).getOrElse { return emptyList() }
        val allItems = firstPage.items.toMutableList()
        // add returns false for a token already seen, which ends the loop instead of cycling
        // forever.
        val visitedContinuations = mutableSetOf<String>()

        var continuation = firstPage.continuation
        while (continuation != null && visitedContinuations.add(continuation)) {
            val continuationPage: ArtistItemsContinuationPage =
                YouTube.artistItemsContinuation(continuation)
                    .getOrElse { return allItems }
            allItems += continuationPage.items
            continuation = continuationPage.continuation
        }

        return allItems
    }

    /**
     * The position indexes into topSongs. The id of that song is captured so that, when the longer
     * full list is played, playback starts on the same song rather than at the same index.
     */
    internal fun playTopSongs(position: Int) {
        val player = (requireActivity() as MainActivity).player ?: return
        if (topSongs.isEmpty()) return
        val selectedSongId = topSongs.getOrNull(position)?.id
        if (allArtistSongs.isNotEmpty()) {
            playSongs(player, allArtistSongs, position, selectedSongId)
            return
        }
        val moreEndpoint = songsMoreEndpoint
        if (moreEndpoint == null) {
            playSongs(player, topSongs, position, null)
            return
        }
        // Taps during a running fetch are ignored; the button is disabled for the same period.
        if (isLoadingAllSongs) return
        isLoadingAllSongs = true
        playButton.isEnabled = false
        viewLifecycleOwner.lifecycleScope.launch {
            val loadedSongs = collectArtistItems(moreEndpoint)
                .filterIsInstance<SongItem>()
            allArtistSongs = loadedSongs
            isLoadingAllSongs = false
            playButton.isEnabled = true
            // If the full fetch yields no songs, topSongs is played instead. allArtistSongs then
            // stays empty, so the next tap fetches again.
            playSongs(player, loadedSongs.ifEmpty { topSongs }, position, selectedSongId)
        }
    }

    private fun openAlbumDetail(item: AlbumItem) {
        val activity = requireActivity() as MainActivity
        // The album's artist names are joined with ", ". If there are none or the result is blank,
        // the page's artist name is used.
        val artistName = item.artists?.joinToString(", ") { it.name }?.takeIf { it.isNotBlank() }
            ?: currentArtistName
        activity.fragmentSwitcherView.addFragmentToCurrentStack(
            OnlineAlbumDetailFragment.create(
                browseId = item.browseId,
                title = item.title,
                artistName = artistName,
                thumbnailUrl = item.thumbnail,
            )
        )
    }

    companion object {
        private const val ARG_ARTIST_ID = "artist_id"
        private const val ARG_ARTIST_NAME = "artist_name"

        /**
         * Resolves the start index in three steps: the index of selectedSongId if it is present,
         * otherwise position, then clamped to the list. For example, if the selected id sits at
         * index 7 in the full list, playback starts at 7. If the id is absent and the list has
         * only two songs, position 2 clamps to 1.
         */
        private fun playSongs(player: MediaController, songs: List<SongItem>, position: Int, selectedSongId: String?) {
            if (songs.isEmpty()) return
            val targetIndex = selectedSongId
                ?.let { id -> songs.indexOfFirst { it.id == id }.takeIf { it >= 0 } }
                ?: position
            val safeIndex = targetIndex.coerceIn(0, songs.lastIndex)
            // C.TIME_UNSET starts the chosen item at its default position.
            player.setMediaItems(songs.map { it.toMediaItem() }, safeIndex, C.TIME_UNSET)
            player.prepare()
            player.play()
        }
    }
}
