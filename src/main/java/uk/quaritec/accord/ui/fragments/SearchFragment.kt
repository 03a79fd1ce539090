/*
 * Runs the search page as view state fields driven by listeners built in onCreateView. Typed text
 * goes to SearchFragmentQueryHandler objects, and the update methods launch coroutines on the view
 * lifecycle scope. Each launch cancels the previous job of its kind, so only the newest query's
 * results reach an adapter. Detailed online results come from the YouTube client with the selected
 * filter, and SearchFragmentLibraryLoader reads library items once per view. Every opened result
 * is recorded in one of two RecentSearchStores that share a preferences file, and then the recent
 * rows are rebuilt.
 */
package uk.quaritec.accord.ui.fragments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.dalletec.innertube.YouTube
import uk.dalletec.innertube.models.AlbumItem
import uk.dalletec.innertube.models.Artist as OnlineArtist
import uk.dalletec.innertube.models.ArtistItem
import uk.dalletec.innertube.models.SongItem
import uk.dalletec.innertube.models.YTItem
import uk.dalletec.innertube.pages.SearchSummary
import uk.quaritec.accord.logic.player.toMediaItem
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.MainActivity
import uk.quaritec.accord.ui.adapters.LibrarySearchAdapter
import uk.quaritec.accord.ui.adapters.OnlineSearchAdapter
import uk.quaritec.accord.ui.fragments.browse.AlbumDetailFragment
import uk.quaritec.accord.ui.fragments.browse.ArtistDetailFragment
import uk.quaritec.accord.ui.fragments.browse.OnlineAlbumDetailFragment
import uk.quaritec.accord.ui.fragments.browse.OnlineArtistDetailFragment
import uk.quaritec.accord.ui.fragments.browse.PlaylistDetailFragment
import uk.quaritec.accord.ui.fragments.browse.openPage
import uk.quaritec.accord.ui.fragments.browse.playSongs
import uk.quaritec.accord.ui.fragments.browse.showSongMenu
import uk.quaritec.accord.ui.search.RecentSearchEntry
import uk.quaritec.accord.ui.search.RecentSearchStore
import uk.quaritec.accord.ui.search.RecentSearchType
import uk.quaritec.cupertino.widget.navigation.SwitcherPostponeFragment
import uk.quaritec.libphonograph.items.Artist
import uk.quaritec.libphonograph.items.Playlist
import uk.quaritec.libphonograph.read
import uk.quaritec.libphonograph.utils.MiscUtils

/**
 * The app's second base page. Two tabs: online (suggestions while typing, detailed results with filters) and
 * library (the library's items filtered by the query and a category). Items opened from results are kept as
 * recent searches per tab.
 */
class SearchFragment : SwitcherPostponeFragment() {

    /** The page's search bar; the detailed search sits in the expanded results. */
    class Binding(val originalSearchInput: EditText)

    /**
     * Every lateinit view below is set in onCreateView, so a method that touches one before the
     * view exists throws UninitializedPropertyAccessException.
     */
    lateinit var binding: Binding
    lateinit var searchInputDetail: EditText
    lateinit var filterTopResults: View
    lateinit var filterArtists: View
    lateinit var filterAlbums: View
    lateinit var filterSongs: View
    lateinit var filterPlaylists: View
    lateinit var detailedResultsContainer: View
    lateinit var detailedResultsContent: View
    lateinit var recentSearchContainer: View
    lateinit var recentSearchContent: View
    lateinit var suggestedQueryItems: ViewGroup
    /**
     * There is one recent list for each tab; showRecentSearches fills both and shows only the
     * selected tab's.
     */
    lateinit var recentlySearchedItemsOnline: ViewGroup
    lateinit var recentlySearchedItemsLibrary: ViewGroup
    /**
     * Both stores live in the same preferences file, told apart by the names online and library.
     */
    lateinit var recentSearchStoreOnline: RecentSearchStore
    lateinit var recentSearchStoreLibrary: RecentSearchStore
    private lateinit var tabOnline: View
    private lateinit var tabLibrary: View
    private lateinit var tabIndicator: View
    private lateinit var cancelButton: View
    private lateinit var onlinePage: View
    private lateinit var libraryResultsList: View
    private lateinit var detailedResultsList: View
    private lateinit var librarySuggestedList: View

    /**
     * True for the online tab. It decides which tab's lists, recent rows and store are shown, and
     * what the filter chips change.
     */
    var isAppleTabSelected = true
    /**
     * Guards enterSearchMode and exitSearchMode so a repeated call does nothing.
     */
    var isSearchExpanded = false
    /**
     * The last query each tab handled; an equal query is skipped unless forced.
     */
    var onlineQuery = ""
    var libraryQuery = ""
    var selectedFilter = SearchCategoryFilter.ALL
    /**
     * Changing it reruns the detailed search only while the results are expanded.
     */
    private var detailedFilter = DetailedSearchFilter.TOP_RESULTS
    /**
     * The query last passed to runDetailedSearch, rerun when the filter changes.
     */
    private var detailedQuery = ""
    /**
     * Each job is cancelled before its next launch, so at most one of each kind runs.
     */
    private var suggestionJob: Job? = null
    private var libraryJob: Job? = null
    private var detailedJob: Job? = null
    /**
     * Set when a load starts and reset in onCreateView, so each new view reads the library once.
     */
    private var libraryLoading = false

    var librarySongs: List<MediaItem> = emptyList()
    var libraryAlbums: List<MiscUtils.AlbumImpl> = emptyList()
    var libraryArtists: List<Artist> = emptyList()
    var libraryPlaylists: List<Playlist> = emptyList()
    /**
     * A new LibraryResults on each read, built from the four lists as they are now, in the order
     * songs, artists, albums, playlists.
     */
    val libraryData get() = LibraryResults(librarySongs, libraryArtists, libraryAlbums, libraryPlaylists)
    /**
     * Cleared together by invalidateLibraryResults.
     */
    var libraryResults: LibraryResults? = null
    var libraryResultsQuery: String? = null

    /**
     * Both online adapters open a tapped item through openOnlineItem and ask for the song menu
     * with showPlayerHeader false.
     */
    val suggestedSearchAdapter = OnlineSearchAdapter(::openOnlineItem) { song, anchor -> showOnlineSongMenu(anchor, song, false) }
    private val detailedSearchAdapter = OnlineSearchAdapter(::openOnlineItem) { song, anchor -> showOnlineSongMenu(anchor, song, false) }
    /**
     * Two instances from one factory, so the results and suggested lists keep separate items but
     * act alike when tapped.
     */
    val librarySearchAdapter = libraryAdapter()
    val librarySuggestedAdapter = libraryAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.fragment_search, container, false)
        val prefs = requireContext().getSharedPreferences("recent_searches", Context.MODE_PRIVATE)
        recentSearchStoreOnline = RecentSearchStore(prefs, "online")
        recentSearchStoreLibrary = RecentSearchStore(prefs, "library")
        binding = Binding(view.findViewById(R.id.search_input))
        searchInputDetail = view.findViewById(R.id.search_input_detail)
        filterTopResults = view.findViewById(R.id.filter_top_results)
        filterArtists = view.findViewById(R.id.filter_artists)
        filterAlbums = view.findViewById(R.id.filter_albums)
        filterSongs = view.findViewById(R.id.filter_songs)
        filterPlaylists = view.findViewById(R.id.filter_playlists)
        detailedResultsContainer = view.findViewById(R.id.detailed_results_container)
        detailedResultsContent = view.findViewById(R.id.detailed_results_content)
        recentSearchContainer = view.findViewById(R.id.recent_search_container)
        recentSearchContent = view.findViewById(R.id.recent_search_content)
        suggestedQueryItems = view.findViewById(R.id.suggested_query_items)
        recentlySearchedItemsOnline = view.findViewById(R.id.recently_searched_online)
        recentlySearchedItemsLibrary = view.findViewById(R.id.recently_searched_library)
        tabOnline = view.findViewById(R.id.tab_online)
        tabLibrary = view.findViewById(R.id.tab_library)
        tabIndicator = view.findViewById(R.id.tab_indicator)
        cancelButton = view.findViewById(R.id.search_cancel)
        onlinePage = view.findViewById(R.id.online_page)
        libraryResultsList = list(view, R.id.library_results, librarySearchAdapter)
        librarySuggestedList = list(view, R.id.library_suggested, librarySuggestedAdapter)
        detailedResultsList = list(view, R.id.detailed_results, detailedSearchAdapter)
        // The suggested results list needs no field; only its adapter is used later.
        list(view, R.id.suggested_results, suggestedSearchAdapter)

        tabOnline.setOnClickListener(SearchTabClickListener(this, 0))
        tabLibrary.setOnClickListener(SearchTabClickListener(this, 8))
        view.findViewById<View>(R.id.search_go).setOnClickListener(SearchTabClickListener(this, 1))
        // The chips get consecutive codes in list order: top results 3, artists 4, albums 5, songs
        // 6, playlists 7.
        listOf(filterTopResults, filterArtists, filterAlbums, filterSongs, filterPlaylists).forEachIndexed { i, chip ->
            chip.setOnClickListener(SearchTabClickListener(this, 3 + i))
        }
        view.findViewById<View>(R.id.recent_clear).setOnClickListener(SearchTabClickListener(this, 9))
        cancelButton.setOnClickListener { exitSearchMode() }
        view.findViewById<View>(R.id.search_library).setOnClickListener {
            (requireActivity() as MainActivity).fragmentSwitcherView.selectBaseFragment(0)
        }
        val onlineHandler = SearchFragmentQueryHandler(this, 0)
        binding.originalSearchInput.doAfterTextChanged { onlineHandler.setQuery(it.toString()) }
        // Returns true only for the search action, which consumes it. The online search runs only
        // on the online tab, so on the library tab the action is consumed and nothing runs.
        binding.originalSearchInput.setOnEditorActionListener { v, actionId, _ ->
            (actionId == EditorInfo.IME_ACTION_SEARCH).also { if (it && isAppleTabSelected) searchOnline(v.text.toString()) }
        }
        val detailHandler = SearchFragmentQueryHandler(this, 1)
        searchInputDetail.doAfterTextChanged { detailHandler.setQuery(it.toString()) }
        // The indicator and the chips need their laid-out sizes.
        tabOnline.addOnLayoutChangeListener(SearchFragmentLayoutListener(this, 0))
        filterTopResults.addOnLayoutChangeListener(SearchFragmentLayoutListener(this, 3))
        // Sets the tabs and recent rows from the current fields before anything is laid out.
        showTabContent()
        showRecentSearches()
        libraryLoading = false
        return view
    }

    override fun onResume() {
        super.onResume()
        // Both hooks are needed. onResume covers the page becoming active, and onHiddenChanged
        // covers the switcher showing it without a lifecycle change; neither loads while hidden.
        if (!isHidden) loadLibraryOnce()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) loadLibraryOnce()
    }

    /** The library is read from the page's first showing on, not while the page waits hidden behind the library. */
    private fun loadLibraryOnce() {
        // Without a view there is no view lifecycle scope to run in, so the load waits for the
        // next call.
        if (libraryLoading || view == null) return
        libraryLoading = true
        // The loader is called with the coroutine's scope, so its work stops when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch { SearchFragmentLibraryLoader(this@SearchFragment)(this) }
    }

    /**
     * Returns the RecyclerView after giving it a vertical linear layout and the adapter.
     */
    private fun list(view: View, id: Int, adapter: RecyclerView.Adapter<*>) = view.findViewById<RecyclerView>(id).also {
        it.layoutManager = LinearLayoutManager(requireContext())
        it.adapter = adapter
    }

    /**
     * The callbacks are, in order, song, album, artist and playlist; each records a library recent
     * entry before opening. Entries are keyed by the item's id as text, else its title, so an
     * album without an id titled Blue gets the key Blue.
     */
    private fun libraryAdapter() = LibrarySearchAdapter(
        { song, queue -> remember(false, songEntry(song.mediaItem)); playLibrarySong(song.mediaItem, queue) },
        { remember(false, RecentSearchEntry(it.album.id?.toString() ?: it.album.title.orEmpty(), it.album.title.orEmpty(), RecentSearchType.ALBUM, it.album.albumArtist, null)); openLibraryAlbum(it.album) },
        { remember(false, RecentSearchEntry(it.artist.id?.toString() ?: it.artist.title.orEmpty(), it.artist.title.orEmpty(), RecentSearchType.ARTIST, null, null)); openLibraryArtist(it.artist) },
        { remember(false, RecentSearchEntry(it.playlist.id?.toString() ?: resolvePlaylistTitle(it.playlist), resolvePlaylistTitle(it.playlist), RecentSearchType.PLAYLIST, null, null)); openLibraryPlaylist(it.playlist) },
    )

    /**
     * Keyed with the same buildSongKey as the favourites, with the artist as subtitle and the
     * artwork Uri as thumbnail.
     */
    private fun songEntry(song: MediaItem) = RecentSearchEntry(buildSongKey(song), song.mediaMetadata.title?.toString().orEmpty(),
        RecentSearchType.SONG, song.mediaMetadata.artist?.toString(), song.mediaMetadata.artworkUri?.toString())

    /** Stores [entry] as the newest recent search of its tab and lists it. */
    private fun remember(online: Boolean, entry: RecentSearchEntry) {
        // Saved after every add, so an entry survives even if the page goes away straight after.
        val store = if (online) recentSearchStoreOnline else recentSearchStoreLibrary
        store.add(entry)
        store.save()
        showRecentSearches()
    }

    private fun showRecentSearches() {
        // Both tabs' rows are rebuilt from scratch on each call, in the order the store lists its
        // entries.
        for ((online, items) in listOf(true to recentlySearchedItemsOnline, false to recentlySearchedItemsLibrary)) {
            items.removeAllViews()
            for (entry in (if (online) recentSearchStoreOnline else recentSearchStoreLibrary).entries) {
                val row = layoutInflater.inflate(R.layout.layout_search_suggestion_item, items, false)
                row.findViewById<TextView>(R.id.suggestion_text).text = entry.title
                row.setOnClickListener(SearchFragmentRecentClickListener(!online, this, entry))
                items.addView(row)
            }
            // A list is shown only when its tab is the selected one.
            items.visibility = if (online == isAppleTabSelected) View.VISIBLE else View.GONE
        }
        // The section is hidden at once when the selected tab's store is empty.
        setRecentSectionVisible(!(if (isAppleTabSelected) recentSearchStoreOnline else recentSearchStoreLibrary).isEmpty, false)
    }

    fun setRecentSectionVisible(visible: Boolean, animated: Boolean) {
        // Cancelling first keeps an earlier hide's end action from running after this call.
        recentSearchContent.animate().cancel()
        if (visible) {
            recentSearchContainer.visibility = View.VISIBLE
            recentSearchContent.translationY = 0f
        } else if (animated) {
            // Slides the content up by its own height over 200 ms, then runs SearchFragmentTask 2.
            recentSearchContent.animate().translationY(-recentSearchContent.height.toFloat()).setDuration(200)
                .withEndAction(SearchFragmentTask(this, 2))
        } else {
            SearchFragmentTask(this, 2).run()
        }
    }

    fun setSuggestedQueriesVisible(visible: Boolean, animated: Boolean) {
        suggestedQueryItems.animate().cancel()
        if (visible) {
            // Alpha is restored because an animated hide leaves it at 0.
            suggestedQueryItems.alpha = 1f
            suggestedQueryItems.visibility = View.VISIBLE
        } else if (animated) {
            suggestedQueryItems.animate().alpha(0f).setDuration(150).withEndAction { suggestedQueryItems.visibility = View.GONE }
        } else {
            suggestedQueryItems.visibility = View.GONE
        }
    }

    fun selectTab(online: Boolean) {
        // Set first, since every step below reads it.
        isAppleTabSelected = online
        updateTabIndicator(true)
        showTabContent()
        showRecentSearches()
        // The library tab refilters on every switch to it.
        if (!online) applyLibraryFilter()
    }

    private fun showTabContent() {
        val online = isAppleTabSelected
        tabOnline.isSelected = online
        tabLibrary.isSelected = !online
        // The online tab shows the online page and detailed results; the library tab shows its
        // results and suggested lists.
        onlinePage.visibility = if (online) View.VISIBLE else View.GONE
        libraryResultsList.visibility = if (online) View.GONE else View.VISIBLE
        detailedResultsList.visibility = if (online) View.VISIBLE else View.GONE
        librarySuggestedList.visibility = if (online) View.GONE else View.VISIBLE
    }

    /**
     * Sizes and moves the indicator to the selected tab's laid-out width and left edge, both 0
     * before layout. A library tab at left 180 and 160 wide gives an indicator 160 wide moved to x
     * 180.
     */
    fun updateTabIndicator(animated: Boolean) {
        val tab = if (isAppleTabSelected) tabOnline else tabLibrary
        tabIndicator.layoutParams = tabIndicator.layoutParams.apply { width = tab.width }
        if (animated) tabIndicator.animate().translationX(tab.left.toFloat()).setDuration(200)
        else tabIndicator.translationX = tab.left.toFloat()
    }

    /** Online, picks the detailed results' kind; in the library, the category the results show. */
    fun selectSearchFilter(chip: View, filter: DetailedSearchFilter, animated: Boolean) {
        // Only the tapped chip stays selected, on either tab.
        for (other in listOf(filterTopResults, filterArtists, filterAlbums, filterSongs, filterPlaylists)) other.isSelected = other == chip
        if (isAppleTabSelected) {
            // Reselecting the current online filter does nothing; on the library tab every tap
            // refilters.
            if (filter == detailedFilter) return
            detailedFilter = filter
            if (isSearchExpanded) runDetailedSearch(detailedQuery, 0)
        } else {
            // TOP_RESULTS maps to ALL, and every other filter to the category of the same name.
            selectedFilter = if (filter == DetailedSearchFilter.TOP_RESULTS) SearchCategoryFilter.ALL else SearchCategoryFilter.valueOf(filter.name)
            applyLibraryFilter()
        }
    }

    fun enterSearchMode() {
        if (isSearchExpanded) return
        isSearchExpanded = true
        cancelButton.visibility = View.VISIBLE
        detailedResultsContainer.visibility = View.VISIBLE
        detailedResultsContainer.addOnLayoutChangeListener(SearchFragmentLayoutListener(this, 1))
        // SearchFragmentTask 1 is posted FOCUS_DELAY, 300 ms, after the results container becomes
        // visible.
        detailedResultsContainer.postDelayed(SearchFragmentTask(this, 1), FOCUS_DELAY)
    }

    private fun exitSearchMode() {
        if (!isSearchExpanded) return
        isSearchExpanded = false
        cancelButton.visibility = View.GONE
        // The keyboard goes before the slide-out starts.
        hideSearchKeyboard()
        startExitAnimation()
    }

    fun startEnterAnimation() {
        // Starts one full height below and slides up over 250 ms; a height of 0 before layout
        // gives no slide.
        detailedResultsContent.translationY = detailedResultsContent.height.toFloat()
        detailedResultsContent.animate().translationY(0f).setDuration(250)
    }

    fun startExitAnimation() {
        // Slides down by its height over 250 ms, then runs SearchFragmentTask 0.
        detailedResultsContent.animate().translationY(detailedResultsContent.height.toFloat()).setDuration(250)
            .withEndAction(SearchFragmentTask(this, 0))
    }

    fun focusDetailedSearch() {
        searchInputDetail.requestFocus()
        requireContext().getSystemService(InputMethodManager::class.java).showSoftInput(searchInputDetail, 0)
    }

    fun hideSearchKeyboard() {
        // Nothing to hide when the view is gone.
        val view = view ?: return
        requireContext().getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(view.windowToken, 0)
        // Clearing focus keeps the field from holding the cursor after the keyboard closes.
        view.findFocus()?.clearFocus()
    }

    /** Suggestions for [q] after the typing pause; [force] asks again for an unchanged query. */
    fun updateOnlineQuery(q: String, force: Boolean) {
        if (q == onlineQuery && !force) return
        onlineQuery = q
        // Cancelled before either branch, so suggestions for older text never land after a newer
        // query.
        suggestionJob?.cancel()
        // A blank query fades out the suggestions and empties the list without starting a
        // suggestion job.
        if (q.isBlank()) {
            setSuggestedQueriesVisible(false, animated = true)
            suggestedSearchAdapter.submitList(emptyList())
        } else {
            suggestionJob = viewLifecycleOwner.lifecycleScope.launch { updateSuggestedQueries(q) }
        }
    }

    fun updateLibraryQuery(q: String, force: Boolean) {
        if (q == libraryQuery && !force) return
        libraryQuery = q
        applyLibraryFilter()
    }

    fun applyLibraryFilter() {
        val q = libraryQuery
        // The query is copied before launch, so the job filters the text of this call even if
        // libraryQuery changes meanwhile.
        libraryJob?.cancel()
        libraryJob = viewLifecycleOwner.lifecycleScope.launch { updateLibraryResults(q) }
    }

    fun invalidateLibraryResults() {
        libraryResults = null
        libraryResultsQuery = null
    }

    /**
     * Typing waits TYPING_DELAY, 300 ms, and each keystroke cancels the waiting job, so typing abc
     * quickly sends one search for abc.
     */
    fun updateDetailedQuery(q: String) = runDetailedSearch(q, TYPING_DELAY)

    fun searchOnline(q: String) = openDetailedResults(q)

    fun openDetailedResults(q: String) {
        // setText runs only when the text differs, so an equal query causes no text-change
        // callback.
        if (searchInputDetail.text.toString() != q) searchInputDetail.setText(q)
        enterSearchMode()
        runDetailedSearch(q, 0)
    }

    /** Searches [q] with the selected filter after [wait] ms; a newer search cancels it, so stale results never show. */
    private fun runDetailedSearch(q: String, wait: Long) {
        // Stored before the wait, so a filter change during it reruns this query.
        detailedQuery = q
        detailedJob?.cancel()
        detailedJob = viewLifecycleOwner.lifecycleScope.launch {
            // A wait of 0 runs at once; cancellation during the delay drops the search before any
            // request.
            delay(wait)
            // Read after the delay, so a filter picked while waiting is the one used.
            val filter = detailedFilter
            // A blank query gives an empty list without a request; a failed request also yields an
            // empty list through getOrNull.
            val items = if (q.isBlank()) emptyList() else withContext(Dispatchers.IO) {
                if (filter == DetailedSearchFilter.TOP_RESULTS) {
                    // Top results flatten the items of every summary into one list.
                    YouTube.searchSummary(q).getOrNull()?.summaries.orEmpty().flatMap { (it as SearchSummary).items.filterIsInstance<YTItem>() }
                } else {
                    // Other filters pick the client's filter of the same enum name.
                    YouTube.search(q, YouTube.SearchFilter.valueOf(filter.name)).getOrNull()?.items.orEmpty()
                }
            }
            // Duplicates by id keep their first place, so a song in two summaries shows once.
            detailedSearchAdapter.submitList(items.distinctBy { it.id })
        }
    }

    /** The stored sign-in's visitor id, when the client has none yet. */
    suspend fun ensureVisitorData() {
        // Only an unset visitor id is filled; one already set is kept.
        if (YouTube.visitorData == null) YouTube.visitorData = read(requireContext()).visitorData
    }

    private fun openOnlineItem(item: YTItem) {
        // The keyboard is hidden before any page opens or song is queued; other item kinds neither
        // open nor leave a recent entry.
        hideSearchKeyboard()
        when (item) {
            is ArtistItem -> {
                remember(true, RecentSearchEntry(item.id, item.title, RecentSearchType.ARTIST, null, item.thumbnail))
                openPage(OnlineArtistDetailFragment(), bundleOf("artist_id" to item.id, "artist_name" to item.title))
            }
            is AlbumItem -> {
                val artist = item.artists.orEmpty().joinToString(", ") { it.name }
                // Albums are keyed by browseId, artists and songs by id; a null artist list gives
                // an empty subtitle.
                remember(true, RecentSearchEntry(item.browseId, item.title, RecentSearchType.ALBUM, artist, item.thumbnail))
                (requireActivity() as MainActivity).fragmentSwitcherView.addFragmentToCurrentStack(
                    OnlineAlbumDetailFragment.create(item.browseId, item.title, artist, item.thumbnail))
            }
            is SongItem -> {
                remember(true, RecentSearchEntry(item.id, item.title, RecentSearchType.SONG, item.artists.joinToString(", ") { it.name }, item.thumbnail))
                // A song is queued, not opened.
                queueOnlineSong(item)
            }
            else -> Unit
        }
    }

    /** Adds [song] to the end of the queue, and starts playing when nothing was playing. */
    fun queueOnlineSong(song: SongItem) {
        // Without a player the song is not queued.
        val player = (requireActivity() as MainActivity).player ?: return
        player.addMediaItem(song.toMediaItem())
        // Only an idle or ended player is prepared and started; when paused or playing, the song
        // just waits in the queue.
        if (player.playbackState == Player.STATE_IDLE || player.playbackState == Player.STATE_ENDED) {
            player.prepare()
            player.play()
        }
    }

    /** The song menu of the library pages, for an online song; [showPlayerHeader] is not offered there. */
    fun showOnlineSongMenu(anchor: View, song: SongItem, showPlayerHeader: Boolean) = showSongMenu(anchor, song.toMediaItem(), null)

    /**
     * The artist page gets the name only.
     */
    fun openLibraryArtist(artist: Artist) = openPage(ArtistDetailFragment(), bundleOf("artist_name" to artist.title))

    /**
     * album_id is put only for a non-null id, which AlbumDetailFragment checks with containsKey
     * before matching by id.
     */
    fun openLibraryAlbum(album: MiscUtils.AlbumImpl) = openPage(AlbumDetailFragment(),
        bundleOf("album_title" to album.title, "album_artist" to album.albumArtist).apply { album.id?.let { putLong("album_id", it) } })

    /**
     * A playlist without an id is passed as -1.
     */
    fun openLibraryPlaylist(playlist: Playlist) = openPage(PlaylistDetailFragment(), bundleOf(
        "playlist_id" to (playlist.id ?: -1L), "playlist_title" to resolvePlaylistTitle(playlist), "playlist_count" to playlist.songList.size))

    /**
     * A song not found in the queue gives indexOf -1, coerced to 0, so playback starts at the
     * queue's first song.
     */
    fun playLibrarySong(song: MediaItem, queue: List<MediaItem>) = playSongs(queue, queue.indexOf(song).coerceAtLeast(0))

    companion object {
        private const val FOCUS_DELAY = 300L
        private const val TYPING_DELAY = 300L

        fun buildSongKey(item: MediaItem): String = OnlineAlbumDetailFragment.buildSongKey(item)

        // A null title gives an empty string.
        fun resolvePlaylistTitle(playlist: Playlist): String = playlist.title.orEmpty()

        /** The online song a recent entry names, enough to queue it again. */
        fun buildRecentSongItem(entry: RecentSearchEntry) = SongItem(entry.id, entry.title,
            listOfNotNull(entry.subtitle?.let { OnlineArtist(it) }), null, entry.thumbnail.orEmpty())
    }
}
