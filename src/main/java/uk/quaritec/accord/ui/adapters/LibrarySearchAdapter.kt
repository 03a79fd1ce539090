/*
 * Shows one of three lists, chosen by the constructor: mixed library search results (songs,
 * artists, albums, playlists), an artist list built from songs, and a playlist list. The fields
 * are shared across the three modes but hold different types in each, so every read casts
 * according to mode. Search results arrive through submitList. The playlist list is loaded by
 * submitPlaylists and re-filtered by setQuery from the stored unfiltered rows. Changes are applied
 * with DiffUtil, and playlist submits and refilters take one mutex so each diff is taken against
 * the list the adapter currently shows.
 */
package uk.quaritec.accord.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.net.toUri
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import coil3.load
import coil3.request.crossfade
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import uk.dalletec.innertube.loadFavoriteKeys
import uk.quaritec.accord.logic.utils.UiUtils
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.MainActivity
import uk.quaritec.accord.ui.adapters.browse.ArtistItem
import uk.quaritec.accord.ui.adapters.browse.ArtistViewHolder as BrowseArtistViewHolder
import uk.quaritec.accord.ui.adapters.browse.PlaylistAdapter
import uk.quaritec.accord.ui.adapters.browse.submitFromSongs as submitArtistsFromSongs
import uk.quaritec.accord.ui.fragments.browse.ArtistsFragment
import uk.quaritec.accord.ui.fragments.browse.PlaylistViewHolder as BrowsePlaylistViewHolder
import uk.quaritec.accord.ui.fragments.browse.PlaylistsFragment
import uk.quaritec.accord.ui.search.SearchQueryHandler
import uk.quaritec.libphonograph.dynamicitem.Favorite
import uk.quaritec.libphonograph.dynamicitem.RecentlyAdded
import uk.quaritec.libphonograph.items.Artist
import uk.quaritec.libphonograph.items.Playlist
import uk.quaritec.libphonograph.utils.MiscUtils

/**
 * RecyclerView adapter for library search results: artists, albums, playlists and songs.
 *
 * The same class also backs the artist list and the playlist list; [mode] tells which
 * of the three lists an instance serves, depending on the constructor used.
 */
@Suppress("UNCHECKED_CAST")
class LibrarySearchAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>, SearchQueryHandler {
    // 0: search results, 1: artist list, 2: playlist list
    private val mode: Int
    /**
     * Rows currently shown, holding Item in mode 0, ArtistItem in mode 1 and PlaylistRow in mode
     * 2; it is always replaced with clear plus addAll right before the matching diff is
     * dispatched.
     */
    val items = mutableListOf<Any>()
    /**
     * Held by submitPlaylists and by the playlist refilter in setQuery, so the snapshot, filter
     * and swap of one finish before the other reads items.
     */
    private val submitLock = Mutex()
    /**
     * The song click callback in mode 0; in modes 1 and 2 it holds the RecyclerView instead.
     */
    val onSongClick: Any
    /**
     * The album click callback in mode 0; in modes 1 and 2 it holds the owning fragment, which
     * mainActivity and setQuery cast back.
     */
    val onAlbumClick: Any
    /**
     * The click callback in every mode: it takes Item.ArtistItem in mode 0, ArtistItem in mode 1
     * and PlaylistRow in mode 2.
     */
    val onArtistClick: Function<*>
    /**
     * The playlist click callback in mode 0, the source song list in mode 1, and in mode 2 the
     * full unfiltered PlaylistRow list that submitPlaylists stores and setQuery filters again.
     */
    var onPlaylistClick: Any
    // Song queue for search results, current query for the artist and playlist lists
    var songQueue: Any

    class AlbumViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.cover)
        val title: TextView = view.findViewById(R.id.title)
        val subtitle: TextView = view.findViewById(R.id.subtitle)
    }
    /**
     * menuButton is nullable because the same holder class inflates layouts that may lack
     * R.id.menu_btn; binding hides it only when present.
     */
    class ArtistViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.cover)
        val title: TextView = view.findViewById(R.id.title)
        val subtitle: TextView = view.findViewById(R.id.subtitle)
        val menuButton: MaterialButton? = view.findViewById(R.id.menu_btn)
    }
    class PlaylistViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.cover)
        val title: TextView = view.findViewById(R.id.title)
        val subtitle: TextView = view.findViewById(R.id.subtitle)
    }
    class SongViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.cover)
        val title: TextView = view.findViewById(R.id.title)
        val subtitle: TextView = view.findViewById(R.id.subtitle)
        val menuButton: MaterialButton? = view.findViewById(R.id.menu_btn)
    }

    /**
     * Search-results mode: all four callbacks keep their real types, and songQueue starts empty
     * until submitList supplies the queue passed to song clicks.
     */
    constructor(
        onSongClick: (Item.Song, List<MediaItem>) -> Unit,
        onAlbumClick: (Item.AlbumItem) -> Unit,
        onArtistClick: (Item.ArtistItem) -> Unit,
        onPlaylistClick: (Item.PlaylistItem) -> Unit
    ) : super() {
        this.mode = 0
        this.onSongClick = onSongClick
        this.onAlbumClick = onAlbumClick
        this.onArtistClick = onArtistClick
        this.onPlaylistClick = onPlaylistClick
        this.songQueue = emptyList<MediaItem>()
    }

    /**
     * Artist-list mode: the RecyclerView and fragment go into the callback fields, and songQueue
     * holds the current query, starting blank so filterArtists passes everything.
     */
    constructor(
        recyclerView: RecyclerView,
        fragment: ArtistsFragment,
        onClick: (ArtistItem) -> Unit
    ) : super() {
        this.mode = 1
        this.onSongClick = recyclerView
        this.onAlbumClick = fragment
        this.onArtistClick = onClick
        this.onPlaylistClick = emptyList<MediaItem>()
        this.songQueue = ""

        // The list starts empty: onPlaylistClick holds an empty song list until the library's
        // songs arrive (observeArtistSongs), which the grouping stores here for setQuery.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            submitArtistsFromSongs(onPlaylistClick as List<MediaItem>, this@LibrarySearchAdapter)
        }
    }

    /**
     * Playlist-list mode: the first submit with two empty lists runs in the view lifecycle scope,
     * so it stops with the fragment's view.
     */
    constructor(
        recyclerView: RecyclerView,
        fragment: PlaylistsFragment,
        onClick: (PlaylistAdapter.PlaylistRow) -> Unit
    ) : super() {
        this.mode = 2
        this.onSongClick = recyclerView
        this.onAlbumClick = fragment
        this.onArtistClick = onClick
        this.onPlaylistClick = emptyList<PlaylistAdapter.PlaylistRow>()
        this.songQueue = ""

        fragment.viewLifecycleOwner.lifecycleScope.launch {
            submitPlaylists(emptyList(), emptyList())
        }
    }

    /**
     * Only valid on a mode 2 instance, since onAlbumClick holds a PlaylistsFragment only there.
     */
    val mainActivity get() = (onAlbumClick as PlaylistsFragment).activity as MainActivity

    /**
     * Case-insensitive prefix match on the title; a blank query keeps every row. For example, "ro"
     * keeps "Rock Mix" and drops "Euro Hits".
     */
    private fun filterPlaylists(rows: List<PlaylistAdapter.PlaylistRow>): List<PlaylistAdapter.PlaylistRow> {
        val query = songQueue as String
        return if (query.isBlank()) rows
        else rows.filter { it.title.startsWith(query, ignoreCase = true) }
    }

    /**
     * Builds a row for each playlist after the fixed rows, stores all of them as the refilter
     * source, and shows the subset matching the current query.
     */
    suspend fun submitPlaylists(
        fixedRows: List<PlaylistAdapter.PlaylistRow>,
        playlists: List<Playlist>
    ): Unit = submitLock.withLock {
        // One submit at a time: the constructor's first one and the page's run side by side, and a
        // diff from a snapshot that the other has swapped since would be dispatched onto the wrong list.
        val oldItems = items.toList()
        // A custom cover saved under the playlist title wins. Without one, the first song's
        // artwork is used, and with no songs the row gets a null URI, so binding shows the default
        // cover.
        val prefs = mainActivity.getSharedPreferences("playlist_covers", Context.MODE_PRIVATE)
        val favoriteKeys = mainActivity.loadFavoriteKeys()
        // Building rows and diffing run off the main thread, while the preferences and favourite
        // keys are read before the switch.
        val (allRows, newItems, diff) = withContext(Dispatchers.Default) {
            val allRows = fixedRows + playlists.map { playlist ->
                val title = playlist.title.orEmpty()
                PlaylistAdapter.PlaylistRow(
                    title = title,
                    artworkUri = prefs.getString(title, null)?.toUri()
                        ?: playlist.songList.firstOrNull()?.mediaMetadata?.artworkUri,
                    isFavorite = title in favoriteKeys,
                    iconRes = null,
                    iconTintRes = 0,
                    playlistId = playlist.id,
                    songs = playlist.songList
                )
            }
            // Only the filtered rows are diffed and shown, but allRows is kept so a later query
            // change can bring hidden rows back.
            val newItems = filterPlaylists(allRows)
            Triple(allRows, newItems, calculateDiff(oldItems, newItems))
        }
        items.clear()
        // Stored before the dispatch and still inside the lock, so a refilter waiting on the lock
        // always sees these rows.
        onPlaylistClick = allRows
        items.addAll(newItems)
        // The posted full-range change rebinds every row after the diff. Rows the diff judges
        // equal keep stale binding otherwise, such as the divider, which depends on being last:
        // when three rows grow to four, the row at index 2 would keep its hidden divider.
        diff.dispatchUpdatesTo(this@LibrarySearchAdapter)
        (onSongClick as RecyclerView).post { notifyItemRangeChanged(0, itemCount) }
    }

    /**
     * Same prefix rule as filterPlaylists, applied to artist names, with the query kept in
     * songQueue.
     */
    fun filterArtists(artists: List<ArtistItem>): List<ArtistItem> {
        val query = songQueue as String
        return if (query.isBlank())
            artists
        else
            artists.filter { it.name.startsWith(query, ignoreCase = true) }
    }

    private fun submitFromSongs(songs: List<MediaItem>) {
        CoroutineScope(Dispatchers.Default).launch {
            val artists = songs.groupBy { it.mediaMetadata.artist?.toString().orEmpty() }
                .map { (name, artistSongs) ->
                    ArtistItem(
                        name = name,
                        artworkUri = artistSongs.firstOrNull()?.mediaMetadata?.artworkUri,
                        tracks = artistSongs
                    )
                }
            val newItems = filterArtists(artists)
            val diff = calculateDiff(items.toList(), newItems)
            withContext(Dispatchers.Main) {
                items.clear()
                items.addAll(newItems)
                diff.dispatchUpdatesTo(this@LibrarySearchAdapter)
            }
        }
    }

    /**
     * Runs on plain equality for both identity and contents, so any changed field counts as a
     * removal plus an insertion rather than an in-place change.
     */
    private fun calculateDiff(old: List<Any>, new: List<Any>) =
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size

            override fun getNewListSize() = new.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                old[oldItemPosition] == new[newItemPosition]

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                old[oldItemPosition] == new[newItemPosition]
        })

    /**
     * Only search results mix row types; in modes 1 and 2 every row gets the default type, and the
     * layout is picked by mode instead.
     */
    override fun getItemViewType(position: Int): Int = when (mode) {
        0 -> {
            val item = items[position] as Item
            when (item) {
                is Item.Song -> VIEW_TYPE_SONG
                is Item.ArtistItem -> VIEW_TYPE_ARTIST
                is Item.AlbumItem -> VIEW_TYPE_ALBUM
                is Item.PlaylistItem -> VIEW_TYPE_PLAYLIST
            }
        }
        else -> super.getItemViewType(position)
    }

    /**
     * The layout and holder choices must stay paired: each holder looks up its views by id in the
     * layout picked just above, so changing one side alone breaks onBindViewHolder's casts.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutRes = when (mode) {
            0 -> when (viewType) {
                VIEW_TYPE_ARTIST -> R.layout.layout_artist_item
                VIEW_TYPE_ALBUM -> R.layout.layout_online_album
                VIEW_TYPE_PLAYLIST -> R.layout.layout_online_playlist
                else -> R.layout.layout_online_song
            }
            1 -> R.layout.layout_artist_item
            else -> R.layout.layout_playlist_item
        }

        val view = LayoutInflater.from(parent.context)
            .inflate(layoutRes, parent, false)

        return when (mode) {
            0 -> when (viewType) {
                VIEW_TYPE_ARTIST -> ArtistViewHolder(view)
                VIEW_TYPE_ALBUM -> AlbumViewHolder(view)
                VIEW_TYPE_PLAYLIST -> PlaylistViewHolder(view)
                else -> SongViewHolder(view)
            }
            1 -> BrowseArtistViewHolder(view)
            else -> BrowsePlaylistViewHolder(view)
        }
    }

    /**
     * Each branch casts the holder and item to the types its mode created, and every branch resets
     * the click listener because holders are recycled between rows.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (mode) {
            0 -> {
                val item = items[position] as Item

                when (item) {
                    is Item.Song -> {
                        holder as SongViewHolder
                        val mediaMetadata = item.mediaItem.mediaMetadata
                        holder.title.text = mediaMetadata.title
                        holder.subtitle.text = mediaMetadata.artist

                        holder.cover.load(mediaMetadata.artworkUri) {
                            crossfade(true)
                        }

                        holder.menuButton?.visibility = View.GONE

                        // songQueue is read when the click happens, not when the row binds, so a
                        // tap uses the queue from the latest submitList.
                        holder.itemView.setOnClickListener {
                            (onSongClick as (Item.Song, List<MediaItem>) -> Unit)(
                                item, songQueue as List<MediaItem>
                            )
                        }
                    }

                    is Item.ArtistItem -> {
                        holder as ArtistViewHolder
                        val text = item.artist.title.orEmpty()
                        val artworkUri = item.artist.songList.firstOrNull()?.mediaMetadata?.artworkUri

                        holder.title.text = text
                        holder.subtitle.isVisible = true
                        holder.subtitle.text = holder.itemView.context.getString(R.string.library_head_artist)
                        holder.cover.load(artworkUri) {
                            crossfade(true)
                        }
                        holder.menuButton?.visibility = View.GONE
                        holder.itemView.setOnClickListener {
                            (onArtistClick as (Item.ArtistItem) -> Unit)(item)
                        }
                    }

                    is Item.AlbumItem -> {
                        holder as AlbumViewHolder

                        holder.title.text = item.album.title
                        // Albums without an album artist show the generic album heading as
                        // subtitle.
                        holder.subtitle.text = item.album.albumArtist ?: holder.itemView.context.getString(R.string.library_head_album)

                        holder.cover.load(item.album.cover) {
                            crossfade(true)
                        }

                        holder.itemView.setOnClickListener {
                            (onAlbumClick as (Item.AlbumItem) -> Unit)(item)
                        }
                    }

                    is Item.PlaylistItem -> {
                        holder as PlaylistViewHolder

                        val playlist = item.playlist
                        // The two dynamic playlists get fixed labels; any other playlist with a
                        // null or blank title falls back to the generic playlist heading on the
                        // next line.
                        val title =
                            when (playlist) {
                                is Favorite ->
                                    "Favourite Songs"          // favorites

                                is RecentlyAdded ->
                                    "New"               // new songs

                                else ->
                                    playlist.title?.takeIf { it.isNotBlank() }
                            }

                        holder.title.text = title ?: holder.itemView.context.getString(R.string.library_head_playlist)
                        holder.subtitle.text = holder.itemView.context.getString(R.string.library_head_playlist)

                        holder.cover.load(playlist.songList.firstOrNull()?.mediaMetadata?.artworkUri) {
                            crossfade(true)
                        }

                        holder.itemView.setOnClickListener {
                            (onPlaylistClick as (Item.PlaylistItem) -> Unit)(item)
                        }
                    }
                }
            }
            // Artist-list rows load artwork downscaled to a 160 dp square; at density 2.75 that is
            // 440 by 440 pixels.
            1 -> {
                holder as BrowseArtistViewHolder
                val item = items[position] as ArtistItem

                holder.artistImage.load(item.artworkUri) {
                    crossfade(true)
                    val sizePx = (160 * UiUtils.density).toInt()
                    size(sizePx, sizePx)
                }

                holder.artistName.text = item.name
                holder.itemView.setOnClickListener {
                    (onArtistClick as (ArtistItem) -> Unit)(item)
                }
            }

            else -> {
                holder as BrowsePlaylistViewHolder
                val coverCard = holder.coverCard
                val cover = holder.cover
                val row = items[position] as PlaylistAdapter.PlaylistRow
                val itemView = holder.itemView
                val context = itemView.context
                val iconRes = row.iconRes

                holder.title.text = row.title
                holder.favoriteMarker.visibility = if (row.isFavorite) View.VISIBLE else View.INVISIBLE
                // Only the last row hides its divider, so inserts or removals at the end change
                // another row's binding, which the posted full-range change in submitPlaylists
                // covers.
                holder.divider.visibility = if (position == items.lastIndex) View.GONE else View.VISIBLE

                // Icon rows show a centred, tinted resource on the search-bar colour.
                if (iconRes != null) {
                    cover.scaleType = ImageView.ScaleType.CENTER
                    cover.setImageResource(iconRes)
                    cover.setColorFilter(context.getColor(row.iconTintRes))
                    coverCard.setCardBackgroundColor(context.getColor(R.color.searchBarBackground))
                } else {
                    cover.scaleType = ImageView.ScaleType.CENTER_CROP
                    cover.colorFilter = null
                    coverCard.setCardBackgroundColor(0)
                    val artworkUri = row.artworkUri
                    if (artworkUri != null) {
                        cover.load(artworkUri) {
                            crossfade(true)
                            val sizePx = (160 * UiUtils.density).toInt()
                            size(sizePx, sizePx)
                        }
                    } else {
                        cover.setImageResource(R.drawable.default_cover)
                    }
                }

                // In mode 2, onArtistClick carries the playlist row callback.
                itemView.setOnClickListener {
                    (onArtistClick as (PlaylistAdapter.PlaylistRow) -> Unit)(row)
                }
            }
        }
    }

    override fun getItemCount(): Int { return items.size }

    /**
     * Trims the query and returns early when it is unchanged, so repeated identical queries
     * trigger no refilter or diff.
     */
    override fun setQuery(q: String) {
        when (mode) {
            // Artist list: filters again from the stored song list, so a query edited before the
            // songs arrive filters the empty starting list.
            1 -> {
                val query = q.trim()
                if (songQueue == query) return
                songQueue = query

                // Refilters from the stored source: the library's songs, once they arrived.
                val songs = onPlaylistClick as List<MediaItem>
                (onAlbumClick as ArtistsFragment).viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
                    submitArtistsFromSongs(songs, this@LibrarySearchAdapter)
                }
            }

            else -> {
                val query = q.trim()
                if (songQueue == query) return
                songQueue = query

                // Filtering and diffing run on a background dispatcher, while the swap and
                // dispatch run on the main thread, still holding the lock.
                CoroutineScope(Dispatchers.Default).launch {
                    // Under the submit lock, the rows and the snapshot are read after the previous
                    // submit or refilter has swapped, so the diff base matches what the adapter shows.
                    submitLock.withLock {
                        val source = onPlaylistClick as List<PlaylistAdapter.PlaylistRow>
                        val old = items.toList()
                        val newItems = filterPlaylists(source)
                        val diff = calculateDiff(old, newItems)
                        withContext(Dispatchers.Main) {
                            items.clear()
                            items.addAll(newItems)
                            diff.dispatchUpdatesTo(this@LibrarySearchAdapter)
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the search results and the queue used by song clicks together. The diff is
     * calculated synchronously against the current items before they are cleared.
     */
    fun submitList(newItems: List<Item>, songQueue: List<MediaItem>) {
        val diff = DiffUtil.calculateDiff(GenreDiffCallback(items, newItems, 1))
        items.clear()
        items.addAll(newItems)
        this.songQueue = songQueue
        diff.dispatchUpdatesTo(this@LibrarySearchAdapter)
    }

    /**
     * Row model for search mode; getItemViewType maps each subtype to a view type.
     */
    sealed class Item {
        data class Song(val mediaItem: MediaItem) : Item()
        data class ArtistItem(val artist: Artist) : Item()
        data class AlbumItem(val album: MiscUtils.AlbumImpl) : Item()
        data class PlaylistItem(val playlist: Playlist) : Item()
    }

    /**
     * View types for search mode; onCreateViewHolder treats any unknown value as a song row.
     */
    companion object {
        private const val VIEW_TYPE_SONG = 0
        private const val VIEW_TYPE_ARTIST = 1
        private const val VIEW_TYPE_ALBUM = 2
        private const val VIEW_TYPE_PLAYLIST = 3
    }
}
