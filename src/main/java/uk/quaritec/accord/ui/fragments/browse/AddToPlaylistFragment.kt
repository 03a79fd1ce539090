/*
 * Shows a list of playlists and adds one or more media items to the playlist the user picks.
 * onCreate builds the target items from the fragment arguments. onCreateView sets up the list and
 * back handling, then collects the reader's playlists and lists only those still missing at least
 * one target item, using hasMatchingPrivateEntry. Choosing a row goes through
 * handlePlaylistSelection, which either opens playlist creation or passes the items to
 * addItemsToPlaylist. targetItems must be set in onCreate before the view starts collecting,
 * because the filter reads it.
 */
package uk.quaritec.accord.ui.fragments.browse

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import uk.dalletec.innertube.pages.NextPage
import uk.quaritec.accord.Accord
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.MainActivity
import uk.quaritec.accord.ui.adapters.browse.SuspendAction
import uk.quaritec.accord.ui.adapters.browse.refreshRows
import uk.quaritec.libphonograph.items.Playlist

/** Playlist picker for adding media items to a playlist. */
class AddToPlaylistFragment : Fragment() {
    /**
     * When this stays empty, any selection just closes the picker without writing anything.
     */
    private var targetItems: List<MediaItem> = emptyList()

    private lateinit var recyclerView: RecyclerView
    internal var adapter: AddToPlaylistAdapter? = null
    private var backCallback: OnBackPressedCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-empty "media_items" bundle list takes priority. An absent or empty list falls back
        // to the single-item keys; for example, "media_id" = "abc" alone gives one item with id
        // abc and no metadata.
        targetItems =
            arguments?.getParcelableArrayList<Bundle>("media_items")
                ?.takeIf { it.isNotEmpty() }
                ?.map { MediaItem.fromBundle(it) }
                ?: run {
                    val mediaId = arguments?.getString("media_id").orEmpty()
                    val localUri = arguments?.getString("media_uri")?.toUri()
                    // With neither an id nor a URI there is nothing to match or store, so no item
                    // is built.
                    if (mediaId.isBlank() && localUri == null) {
                        emptyList()
                    } else {
                        val mimeType = arguments?.getString("media_mime")?.takeIf(String::isNotBlank)
                        val cacheKey = arguments?.getString("media_cache_key")?.takeIf(String::isNotBlank)
                        val title = arguments?.getString("media_title")?.takeIf(String::isNotBlank)
                        val artist = arguments?.getString("media_artist")?.takeIf(String::isNotBlank)
                        val album = arguments?.getString("media_album")?.takeIf(String::isNotBlank)
                        val artwork = arguments?.getString("media_artwork")?.takeIf(String::isNotBlank)
                        // A duration of 0 stands for unknown, so it is set on the metadata only
                        // when it is positive.
                        val durationMs = arguments?.getLong("media_duration", 0L) ?: 0L
                        listOf(
                            MediaItem.Builder()
                                .setMediaId(mediaId.ifBlank { "" })
                                .setUri(localUri)
                                .setMimeType(mimeType)
                                .setCustomCacheKey(cacheKey)
                                .apply {
                                    // Metadata is only attached when at least one field was passed in.
                                    if (title != null || artist != null || album != null ||
                                        artwork != null || durationMs > 0L
                                    ) {
                                        setMediaMetadata(
                                            MediaMetadata.Builder()
                                                .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                                                .setIsBrowsable(false)
                                                .setIsPlayable(true)
                                                .apply {
                                                    title?.let { setTitle(it) }
                                                    artist?.let { setArtist(it) }
                                                    album?.let { setAlbumTitle(it) }
                                                    artwork?.let { setArtworkUri(it.toUri()) }
                                                    durationMs.takeIf { it > 0L }?.let { setDurationMs(it) }
                                                }
                                                .build(),
                                        )
                                    }
                                }
                                .build(),
                        )
                    }
                }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.fragment_add_to_playlist, container, false)
        recyclerView = view.findViewById(R.id.playlist_list)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // The more button passes null, which handlePlaylistSelection ignores unless there are no
        // target items.
        adapter = AddToPlaylistAdapter(
            onClickListener = { item, _, _ -> handlePlaylistSelection(item) },
            onMoreClickListener = { _, _, _ -> handlePlaylistSelection(null) },
        )
        recyclerView.adapter = adapter

        view.findViewById<View>(R.id.btn_cancel).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        // The callback is registered against viewLifecycleOwner, so it is removed with the view;
        // until then, back pops this fragment.
        backCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                parentFragmentManager.popBackStack()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback!!)

        viewLifecycleOwner.lifecycleScope.launch {
            // collectLatest drops an unfinished refresh when a newer playlist list arrives.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                val reader = ((requireActivity() as MainActivity).application as Accord).reader
                // A playlist stays listed while any target item is absent from it. With two items
                // and one already present, it is still shown; with both present, it is hidden.
                reader.playlistListFlow.collectLatest { playlists ->
                    refreshRows(playlists
                        .filter { playlist -> targetItems.any { item -> !hasMatchingPrivateEntry(playlist.members, item) } })
                }
            }
        }
        return view
    }

    override fun onDestroyView() {
        backCallback = null
        super.onDestroyView()
    }

    private fun handlePlaylistSelection(item: Any?) {
        // popBackStack returns Unit, so returning its result just ends the function here.
        if (targetItems.isEmpty()) return parentFragmentManager.popBackStack()
        when (item) {
            AddToPlaylistRow.NewPlaylist -> {
                parentFragmentManager.popBackStack()
                (requireActivity() as MainActivity).showContainer(AddPlaylistFragment())
            }
            is AddToPlaylistRow.PlaylistRow -> {
                // The application context is passed because the write runs after this fragment is
                // popped.
                addItemsToPlaylist(requireContext().applicationContext, item.item.playlist, targetItems)
                parentFragmentManager.popBackStack()
            }
            else -> {}
        }
    }

    /**
     * Display data for one playlist row, wrapped by AddToPlaylistRow.PlaylistRow.
     */
    data class PlaylistItem(
        val playlist: Playlist,
        val title: String,
        val artworkUri: Uri?,
        val iconRes: Int?,
    )

    /**
     * The list holds the create-playlist entry plus one row per playlist. handlePlaylistSelection
     * tells them apart by type.
     */
    sealed class AddToPlaylistRow {
        data object NewPlaylist : AddToPlaylistRow()
        data class PlaylistRow(val item: PlaylistItem) : AddToPlaylistRow()
    }

    companion object {
        fun hasMatchingPrivateEntry(
            members: ArrayList<String>,
            item: MediaItem,
        ): Boolean {
            // A blank id becomes null, so it can never equal a member string or a decoded id.
            val mediaId = item.mediaId.takeIf { it.isNotBlank() }
            val localUri = item.localConfiguration?.uri
            val localUriValue = localUri?.toString()
            val localPath = localUri
                ?.takeIf { it.scheme == "file" || it.scheme == null }
                ?.path
            return members.any { member ->
                member == mediaId ||
                        member == localUriValue ||
                        member == localPath ||
                        (
                                (member.startsWith("AccordItem:") || member.startsWith("MediaStore:")) &&
                                        NextPage.decodePrivatePlaylistEntry(member).let { entry ->
                                            (mediaId != null && entry?.mediaId?.takeIf { it.isNotBlank() } == mediaId) ||
                                                    (localUriValue != null && entry?.localConfiguration?.uri?.toString() == localUriValue)
                                        }
                                )
            }
        }
    }
}

/**
 * Adds [items] to [playlist] in the background: the app's playlist file through its entries, a media-store
 * playlist through its member rows.
 */
fun addItemsToPlaylist(context: Context, playlist: Playlist, items: List<MediaItem>) {
    // The playlist file is resolved only for playlists without an id; playlists with an id get a
    // null file.
    val file = if (playlist.id == null) PlaylistDetailFragment.playlistFile(context, playlist) else null
    // The scope is not tied to any lifecycle, so the work finishes even after the picker closes.
    // The items are added one after another in list order.
    CoroutineScope(Dispatchers.IO).launch {
        items.forEach { SuspendAction(context, playlist.id, file, it).invoke(this) }
    }
}
