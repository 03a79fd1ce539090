/*
 * Holds one list of either song tracks or album rows in a shared row layout. submitSongs and
 * submitAlbums each replace the whole list and redraw it. A tapped track plays songList from that
 * song through playSongs, and a tapped album goes to SearchItemClickListener. submitAlbums leaves
 * songList unchanged. loadCover only warms the image cache and touches no rows.
 */
package uk.quaritec.accord.ui.adapters.browse

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.media3.common.MediaItem
import androidx.recyclerview.widget.RecyclerView
import coil3.SingletonImageLoader
import coil3.load
import coil3.request.ImageRequest
import coil3.request.error
import coil3.request.fallback
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.fragments.SearchItemClickListener
import uk.quaritec.accord.ui.fragments.browse.playSongs

/**
 * Rows of songs ([SongListItem.Track]: the songs page, the artist and playlist pages) or of albums
 * ([AlbumAdapter.AlbumListItem.Album]: the albums page) of [fragment]'s list.
 */
class SongAdapter(val fragment: Fragment, val recyclerView: RecyclerView) : RecyclerView.Adapter<SongAdapter.ViewHolder>() {

    val list = mutableListOf<Any>()
    /** The songs a tapped track plays, from the tapped one on. */
    var songList: List<MediaItem> = ArrayList()
    var fullSongs: List<MediaItem> = emptyList()

    /** Opens a song's menu; tracks show their menu button only when it is set. */
    var onMenuClick: ((View, MediaItem) -> Unit)? = null

    sealed class SongListItem {
        data class Track(val mediaItem: MediaItem) : SongListItem()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.cover)
        val title: TextView = view.findViewById(R.id.title)
        val subtitle: TextView = view.findViewById(R.id.subtitle)
        val menuButton: View = view.findViewById(R.id.menu_btn)
    }

    /**
     * songList is a copy of the given list, so later changes to the caller's list do not change
     * what a tap plays.
     */
    fun submitSongs(songs: List<MediaItem>) {
        songList = ArrayList(songs)
        list.clear()
        list.addAll(songs.map { SongListItem.Track(it) })
        notifyDataSetChanged()
    }

    /**
     * The album list is stored as given, and songList keeps the last submitted songs.
     */
    fun submitAlbums(albums: List<AlbumAdapter.AlbumListItem.Album>) {
        list.clear()
        list.addAll(albums)
        notifyDataSetChanged()
    }

    /** Warms the image cache with the songs' covers. */
    fun loadCover(songs: List<MediaItem>) {
        val context = recyclerView.context
        val loader = SingletonImageLoader.get(context)
        // Items without artwork are skipped, and repeated URIs are requested once, so an album's
        // shared cover loads only one time.
        songs.mapNotNull { it.mediaMetadata.artworkUri }.distinct().forEach {
            loader.enqueue(ImageRequest.Builder(context).data(it).build())
        }
    }

    override fun getItemCount() = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_online_song, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (val item = list[position]) {
            is SongListItem.Track -> {
                val metadata = item.mediaItem.mediaMetadata
                holder.title.text = metadata.title
                holder.subtitle.text = metadata.artist
                // The fallback covers a null artwork URI, and the error drawable covers a failed
                // load.
                holder.cover.load(metadata.artworkUri) {
                    fallback(R.drawable.default_cover)
                    error(R.drawable.default_cover)
                }
                holder.itemView.setOnClickListener {
                    // The index is looked up at tap time by equality, so a duplicated song plays
                    // from its first occurrence. A song not found in songList gives -1, which is
                    // raised to 0, so playback starts from the first song.
                    fragment.playSongs(songList, songList.indexOf(item.mediaItem).coerceAtLeast(0))
                }
                // The listener is captured at bind time, both for the button's visibility and for
                // its click. Changing onMenuClick therefore takes effect only when the row is
                // bound again.
                val onMenuClick = onMenuClick
                holder.menuButton.visibility = if (onMenuClick == null) View.GONE else View.VISIBLE
                holder.menuButton.setOnClickListener { onMenuClick?.invoke(it, item.mediaItem) }
            }
            is AlbumAdapter.AlbumListItem.Album -> {
                holder.title.text = item.title
                holder.subtitle.text = item.artist
                holder.cover.load(item.cover) {
                    fallback(R.drawable.default_cover)
                    error(R.drawable.default_cover)
                }
                // Holders are recycled between track and album rows, so the button is hidden
                // explicitly here.
                holder.menuButton.visibility = View.GONE
                // This replaces any track listener the recycled holder still carried.
                holder.itemView.setOnClickListener(SearchItemClickListener(8, this, item))
            }
        }
    }
}
