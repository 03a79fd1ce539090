package uk.quaritec.accord.ui.fragments.browse

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.recyclerview.widget.RecyclerView
import coil3.load
import kotlinx.coroutines.launch
import uk.dalletec.innertube.models.AlbumItem
import uk.dalletec.innertube.models.SongItem
import uk.quaritec.accord.Accord
import uk.quaritec.accord.logic.player.toMediaItem
import uk.quaritec.accord.preview.R
import uk.quaritec.cupertino.widget.navigation.SwitcherPostponeFragment

/** An album of the library (`album_title`, `album_artist`, `album_id`) and its songs. */
class AlbumDetailFragment : SwitcherPostponeFragment() {

    private val adapter = AlbumTrackAdapter(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val args = requireArguments()
        val title = args.getString("album_title").orEmpty()
        val artist = args.getString("album_artist")
        // album_id is only put when known.
        val albumId = if (args.containsKey("album_id")) args.getLong("album_id") else null
        val view = inflateListPage(inflater, container, title)
        adapter.onMenuClick = { anchor, item -> showSongMenu(anchor, item as MediaItem, null) }
        view.findViewById<RecyclerView>(R.id.list).adapter = adapter
        viewLifecycleOwner.lifecycleScope.launch {
            (requireActivity().application as Accord).reader.albumListFlow.collect { albums ->
                val album = albums.firstOrNull {
                    if (albumId != null) it.id == albumId else it.title == title && it.albumArtist == artist
                }
                adapter.submitItems(album?.songList.orEmpty())
            }
        }
        return view
    }

    /**
     * Rows of songs (library `MediaItem`s or catalogue `SongItem`s) or of catalogue albums; the online
     * album and artist pages share it. [outer] is the page the rows belong to, which plays a tapped
     * song with the whole list, or the lambda a tapped item is handed to.
     */
    class AlbumTrackAdapter(val outer: Any) : RecyclerView.Adapter<AlbumTrackAdapter.ViewHolder>() {

        val items = mutableListOf<Any>()

        /** Opens a song's menu; rows show their menu button only when it is set. */
        var onMenuClick: ((View, Any) -> Unit)? = null

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val trackNumber: TextView? = view.findViewById(R.id.track_number)
            val cover: ImageView? = view.findViewById(R.id.cover)
            val title: TextView = view.findViewById(R.id.title)
            val subtitle: TextView? = view.findViewById(R.id.subtitle)
            val menuButton: View? = view.findViewById(R.id.menu_btn)
        }

        fun submitItems(newItems: List<Any>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        override fun getItemCount() = items.size

        override fun getItemViewType(position: Int) = if (items[position] is AlbumItem) ALBUM else TRACK

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                if (viewType == ALBUM) R.layout.layout_online_album else R.layout.layout_album_track, parent, false))

        @Suppress("UNCHECKED_CAST")
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            when (item) {
                is AlbumItem -> {
                    holder.title.text = item.title
                    holder.subtitle?.text = item.year?.toString() ?: item.artists.orEmpty().joinToString { it.name }
                    holder.cover?.load(item.thumbnail)
                }
                is SongItem -> holder.title.text = item.title
                is MediaItem -> holder.title.text = item.mediaMetadata.title
            }
            holder.trackNumber?.text = ((item as? MediaItem)?.mediaMetadata?.trackNumber ?: (position + 1)).toString()
            holder.itemView.setOnClickListener {
                val outer = outer
                when {
                    item is AlbumItem -> (outer as (AlbumItem) -> Unit)(item)
                    outer is Fragment -> outer.playSongs(items.map { if (it is SongItem) it.toMediaItem() else it as MediaItem },
                        holder.bindingAdapterPosition)
                    else -> (outer as (MediaItem) -> Unit)(item as MediaItem)
                }
            }
            val onMenuClick = onMenuClick
            holder.menuButton?.visibility = if (onMenuClick == null) View.GONE else View.VISIBLE
            holder.menuButton?.setOnClickListener { onMenuClick?.invoke(it, item) }
        }

        private companion object {
            const val TRACK = 0
            const val ALBUM = 1
        }
    }
}
