/*
 * Shows one artist's albums, or its singles and EPs, fetched online in a one-column list.
 * onCreateView reads the fragment arguments, sets up the bar and list, and launches loadAlbums on
 * the view's lifecycle scope. On the IO dispatcher, artistAlbumResult fetches the artist page,
 * keeps the sections whose titles fit the mode, pages through each kept section's "more" endpoint
 * with collectArtistItems, and drops duplicate ids. loadAlbums then fills the adapter, hides the
 * spinner and calls notifyContentLoaded once.
 */
package uk.quaritec.accord.ui.fragments.browse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.coroutineScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.dalletec.innertube.YouTube
import uk.dalletec.innertube.models.AlbumItem
import uk.dalletec.innertube.models.BrowseEndpoint
import uk.dalletec.innertube.pages.NextPage
import uk.quaritec.accord.logic.utils.UiUtils
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.MainActivity
import uk.quaritec.accord.ui.adapters.SearchAdapter
import uk.quaritec.accord.ui.components.NavigationBar
import uk.quaritec.cupertino.widget.navigation.SwitcherPostponeFragment

class OnlineArtistAlbumsFragment : SwitcherPostponeFragment() {
    private val albumAdapter = SearchAdapter { }
    private var mode: Mode = Mode.ALBUMS
    private var artistId: String = ""
    private var artistName: String = ""
    /**
     * Lives on the fragment rather than the view, so notifyContentLoaded runs at most once per
     * instance even if the view is rebuilt.
     */
    private var didLoadOnce = false

    init {
        isPostponed = true
    }

    private enum class Mode {
        ALBUMS,
        SINGLES;

        companion object {
            /**
             * Any value other than "singles", including null, gives ALBUMS.
             */
            fun fromArgument(value: String?): Mode =
                if (value == "singles") SINGLES else ALBUMS
        }
    }

    private lateinit var progressBar: ProgressBar
    private lateinit var navigationBar: NavigationBar
    private lateinit var recyclerView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val v = inflater.inflate(R.layout.fragment_browse_online_albums, container, false)

        navigationBar = v.findViewById(R.id.navigation_bar)
        // Only the top padding follows the status bar inset. The insets are returned unconsumed,
        // so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar) { view, insets ->
            val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            view.setPadding(view.paddingLeft, statusBarInsets.top, view.paddingRight, view.paddingBottom)
            insets
        }

        progressBar = v.findViewById(R.id.progressBar)
        progressBar.visibility = View.VISIBLE

        recyclerView = v.findViewById(R.id.rv)
        // A span count of 1 makes the grid a single vertical column.
        recyclerView.layoutManager = GridLayoutManager(requireContext(), 1, RecyclerView.VERTICAL, false)
        recyclerView.adapter = albumAdapter

        // Converts 16 dp to pixels. For example, a density of 2.5 gives 40 px on each horizontal
        // side.
        val pad = (16 * UiUtils.density).toInt()
        recyclerView.setPaddingRelative(pad, recyclerView.paddingTop, pad, recyclerView.paddingBottom)

        navigationBar.attach(recyclerView)
        navigationBar.setOnReturnClickListener {
            (requireActivity() as MainActivity).fragmentSwitcherView.popCurrentFragment()
        }

        artistId = requireArguments().getString("artist_id").orEmpty()
        mode = Mode.fromArgument(requireArguments().getString("artist_mode"))
        val title = if (mode == Mode.SINGLES) getString(R.string.category_singles_eps) else getString(R.string.category_albums)
        navigationBar.setTitle(title)
        navigationBar.setReturnButtonText(requireArguments().getString("artist_name").orEmpty())
        artistName = requireArguments().getString("artist_name").orEmpty()
        NextPage.bindSearchInput(v, albumAdapter)

        // With a blank id, no request is made. The list stays empty and the screen is still marked
        // as loaded.
        if (artistId.isBlank()) {
            progressBar.visibility = View.GONE
            if (!didLoadOnce) {
                didLoadOnce = true
                notifyContentLoaded()
            }
            return v
        }

        // Tied to the view lifecycle, so the load is cancelled if the view is destroyed before it
        // finishes.
        viewLifecycleOwner.lifecycle.coroutineScope.launch {
            loadAlbums(artistId)
        }

        return v
    }

    private suspend fun loadAlbums(artistId: String) {
        val result = withContext(Dispatchers.IO) { artistAlbumResult(artistId) }
        // A null result leaves the adapter untouched. The spinner is still hidden below.
        result?.let {
            albumAdapter.setup(
                data = it.albums,
                nextPageCallback = null
            )
        }

        progressBar.visibility = View.GONE
        if (!didLoadOnce) {
            didLoadOnce = true
            notifyContentLoaded()
        }
    }

    private suspend fun artistAlbumResult(artistId: String): ArtistAlbumResult? {
        // A failed artist request yields null instead of throwing.
        val page = YouTube.artist(artistId).getOrNull() ?: return null
        val sections = page.sections
        // Titles are matched without regard to case. In SINGLES mode a title with "Single" or "EP"
        // is kept, and otherwise a title with "Album" is kept.
        val matchingSections = if (mode == Mode.SINGLES) {
            sections.filter {
                    it.title.contains("Single", ignoreCase = true) or
                            it.title.contains("EP", ignoreCase = true)
            }
        } else {
            sections.filter { it.title.contains("Album", ignoreCase = true) }
        }
        val albums: MutableList<AlbumItem> = matchingSections
            .flatMap { it.items }
            .filterIsInstance<AlbumItem>()
            .toMutableList()
        // Only the matching sections' "more" pages are followed: singles and EPs are album items
        // too, so the type filter below would not keep them out of the albums list.
        for (section in matchingSections) {
            // Sections without a "more" endpoint contribute only their preview items.
            val moreEndpoint = section.moreEndpoint ?: continue
            val collected = collectArtistItems(moreEndpoint)
            albums.addAll(collected.filterIsInstance<AlbumItem>())
        }
        // Keeps the first item for each id, so preview items win over later copies. Previews A, B
        // plus a more page of A, B, C give A, B, C.
        val distinctAlbums = albums.distinctBy { it.id }
        return ArtistAlbumResult(page.artist.title, ArrayList<AlbumItem>(distinctAlbums))
    }

    private suspend fun collectArtistItems(endpoint: BrowseEndpoint): List<Any> {
        val collected = ArrayList<Any>()
        // If the first page fails, the section adds nothing beyond its preview.
        val first = YouTube.artistItems(endpoint).getOrNull() ?: return emptyList()
        collected.addAll(first.items)
        var continuation: String? = first.continuation
        // Stops paging once a continuation token repeats, so a looping response cannot run forever.
        val seenContinuations = linkedSetOf<String>()
        // add returns false for a token already seen. Tokens t1, t2, t1 stop the loop before the
        // second t1 is fetched.
        while (continuation != null && seenContinuations.add(continuation)) {
            // A failed continuation ends paging but keeps the items collected so far.
            val next = YouTube.artistItemsContinuation(continuation).getOrNull() ?: break
            collected.addAll(next.items)
            continuation = next.continuation
        }
        return ArrayList(collected)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Passes the fragment's hidden state on to the navigation bar.
        navigationBar.onVisibilityChangedFromFragment(hidden)
    }

    private data class ArtistAlbumResult(
        val artistName: String,
        val albums: ArrayList<AlbumItem>,
    )

    class OnlineAlbumRow {
        /**
         * Holds the cover, title and subtitle views of one row, looked up once by id.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
             val cover: ImageView
             val title: TextView
             val subtitle: TextView

            init {
                cover = view.findViewById(R.id.cover)
                title = view.findViewById(R.id.title)
                subtitle = view.findViewById(R.id.subtitle)
            }
        }
    }

    companion object {
        /**
         * Only the id and name are stored. With no "artist_mode" argument, the fragment opens in
         * ALBUMS mode.
         */
        fun create(artistId: String, artistName: String) = OnlineArtistAlbumsFragment().apply {
            arguments = Bundle().apply {
                putString("artist_id", artistId)
                putString("artist_name", artistName)
            }
        }
    }
}
