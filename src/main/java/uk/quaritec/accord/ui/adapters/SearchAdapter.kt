package uk.quaritec.accord.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil3.load
import uk.dalletec.innertube.models.AlbumItem
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.fragments.SearchItemClickListener
import uk.quaritec.accord.ui.fragments.browse.OnlineArtistAlbumsFragment.OnlineAlbumRow

/** A list of albums; tapping one calls [onAlbumClick] with it. [filter] narrows the rows to a query. */
class SearchAdapter(val onAlbumClick: (AlbumItem) -> Unit) : RecyclerView.Adapter<OnlineAlbumRow.ViewHolder>() {
    private var data: List<AlbumItem> = emptyList()
    private var nextPageCallback: (() -> Unit)? = null
    /**
     * This keeps the last trimmed query so that setup can reapply it to new data.
     */
    private var query = ""
    private var shown: List<AlbumItem> = emptyList()

    /** Shows [data]; [nextPageCallback], if any, is called when the last row comes into view. */
    fun setup(data: List<AlbumItem>, nextPageCallback: (() -> Unit)?) {
        this.data = data
        this.nextPageCallback = nextPageCallback
        // New data is filtered with the current query, so loading a page does not undo the filter.
        filter(query)
    }

    /** Keeps the albums whose title or artists contain [query], ignoring case; a blank query keeps all. */
    fun filter(query: String) {
        // The query is trimmed, so " rock " matches "Rock". An empty string is contained in every
        // title, so a blank query keeps every album.
        this.query = query.trim()
        shown = data.filter { album ->
            (listOf(album.title) + album.artists.orEmpty().map { it.name }).any { it.contains(this.query, ignoreCase = true) }
        }
        notifyDataSetChanged()
    }

    override fun getItemCount() = shown.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = OnlineAlbumRow.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.layout_online_album, parent, false)
    )

    override fun onBindViewHolder(holder: OnlineAlbumRow.ViewHolder, position: Int) {
        val album = shown[position]
        holder.title.text = album.title
        // Missing parts are dropped. For example, artists A and B with year 1999 give "A, B ·
        // 1999", and with no year just "A, B".
        holder.subtitle.text = listOfNotNull(album.artists?.joinToString { it.name }, album.year?.toString()).joinToString(" · ")
        holder.cover.load(album.thumbnail)
        holder.itemView.setOnClickListener(SearchItemClickListener(15, this, album))
        // Paging is requested when the last shown row is bound. With a filter active, that is the
        // last match rather than the last loaded album.
        if (position == shown.lastIndex) nextPageCallback?.invoke()
    }
}
