/*
 * Shows the credits for one song on a full page. The companion's open copies a MediaItem's title,
 * artist, album, year and artwork into the arguments, and onCreate reads them back into fields.
 * onCreateView fills the header from those fields, joins them into a search query and launches a
 * SpotifyCreditsClient lookup. The lookup's result switches the page from loading to either an
 * empty or error message or a list of role sections built in code. The cancel button and back
 * press both pop the parent back stack, and the lookup job is tied to the view lifecycle.
 */
package uk.quaritec.accord.ui.fragments.browse

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem

import coil3.load
import coil3.request.crossfade

import java.util.Locale

import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import uk.quaritec.accord.logic.credits.CreditSection
import uk.quaritec.accord.logic.credits.CreditsError
import uk.quaritec.accord.logic.credits.CreditsFetchResult
import uk.quaritec.accord.logic.credits.SpotifyCreditsClient
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.MainActivity

class ViewCreditsFragment : Fragment() {
    private lateinit var coverImage: ImageView
    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var creditsContainer: LinearLayout
    private lateinit var emptyView: TextView
    private lateinit var loadingView: View

    /**
     * Each of these stays null when its argument key was absent or the metadata field was null.
     */
    private var title: String? = null
    private var artist: String? = null
    private var album: String? = null
    private var year: Int? = null
    private var artworkUri: String? = null
    /**
     * Holds the current credits lookup. It is cancelled before being replaced and again in
     * onDestroyView.
     */
    private var loadJob: Job? = null

    private var backCallback: OnBackPressedCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            title = it.getString("media_title")
            artist = it.getString("media_artist")
            album = it.getString("media_album")
            // getInt returns 0 for a missing key, so without this check year would be 0 rather
            // than null.
            if (it.containsKey("media_year")) {
                year = it.getInt("media_year")
            }
            artworkUri = it.getString("media_artwork")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_view_credits, container, false)

        val btnCancel: TextView = view.findViewById(R.id.btn_cancel)
        coverImage = view.findViewById(R.id.credits_cover)
        titleView = view.findViewById(R.id.credits_title)
        subtitleView = view.findViewById(R.id.credits_subtitle)
        creditsContainer = view.findViewById(R.id.credits_container)
        emptyView = view.findViewById(R.id.credits_empty)
        loadingView = view.findViewById(R.id.credits_loading)

        btnCancel.setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        backCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                parentFragmentManager.popBackStack()
            }
        }
        // Registering with viewLifecycleOwner removes the callback when the view is destroyed, so
        // a recreated view does not leave duplicate callbacks behind.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback!!)

        // The unknown_song fallback is for display only. The query below uses the raw title and
        // skips it when blank.
        val safeTitle = title?.takeIf { it.isNotBlank() } ?: getString(R.string.unknown_song)
        titleView.text = safeTitle

        val subtitleParts = mutableListOf<String>()
        artist?.takeIf { it.isNotBlank() }?.let { subtitleParts.add(it) }
        // The album is dropped when it equals the artist, so artist "Foo" with album "Foo" shows
        // "Foo" rather than "Foo - Foo".
        album?.takeIf { it.isNotBlank() }?.let { albumValue ->
            if (!subtitleParts.contains(albumValue)) {
                subtitleParts.add(albumValue)
            }
        }
        // A year of 0 or less is dropped. For example, artist "A", album "B" and year 1999 give "A
        // - B - 1999".
        year?.takeIf { it > 0 }?.let { yearValue ->
            subtitleParts.add(yearValue.toString())
        }

        // With no parts the join is empty, so subtitle is null and the view is hidden.
        val subtitle = subtitleParts.joinToString(" - ").takeIf { it.isNotBlank() }
        if (subtitle != null) {
            subtitleView.visibility = View.VISIBLE
            subtitleView.text = subtitle
        } else {
            subtitleView.visibility = View.GONE
        }

        // A blank artwork string is treated like a missing one and shows default_cover.
        val artPath = artworkUri?.takeIf { it.isNotBlank() }
        if (artPath != null) {
            val uri = artPath.toUri()
            coverImage.load(uri) {
                crossfade(true)
            }
        } else {
            coverImage.setImageResource(R.drawable.default_cover)
        }

        // Search query built from title, artist and album
        val queryParts = mutableListOf<String>()
        title?.takeIf { it.isNotBlank() }?.let { queryParts.add(it) }
        artist?.takeIf { it.isNotBlank() }?.let { queryParts.add(it) }
        album?.takeIf { it.isNotBlank() }?.let { queryParts.add(it) }
        // Title "Song", artist "A" and album "B" give "Song A B". Unlike the subtitle, the album
        // is kept even when it equals the artist. If all three are blank, no lookup is made.
        val query = queryParts.joinToString(" ").trim().takeIf { it.isNotBlank() }

        if (query == null) {
            showEmptyState(R.string.credits_empty)
        } else {
            loadingView.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
            creditsContainer.visibility = View.GONE

            loadJob?.cancel()
            // Because the coroutine runs in the view lifecycle scope, it is cancelled with the
            // view and never touches views that have been destroyed.
            loadJob = viewLifecycleOwner.lifecycleScope.launch {
                val spotify = async { SpotifyCreditsClient.fetchCredits(query) }
                when (val result = spotify.await()) {
                    is CreditsFetchResult.Success -> {
                        // An empty credit list shows the same message as a missing query.
                        loadingView.visibility = View.GONE
                        if (result.credits.isEmpty()) {
                            showEmptyState(R.string.credits_empty)
                        } else {
                            displayCredits(result.credits)
                        }
                    }
                    is CreditsFetchResult.Error -> {
                        // Both branches show credits_error, so every error reason produces the
                        // same message.
                        when (result.reason) {
                            CreditsError.RATE_LIMIT -> showEmptyState(R.string.credits_error)
                            else -> showEmptyState(R.string.credits_error)
                        }
                    }
                }
            }
        }

        return view
    }

    override fun onDestroyView() {
        // Cancels the lookup so that no late result is applied. The callback reference is dropped
        // because its registration ended with the view.
        loadJob?.cancel()
        backCallback = null
        super.onDestroyView()
    }

    /**
     * Resets the loading, empty and list areas together, so it works from any earlier state. It
     * also clears section views left by an earlier display.
     */
    fun showEmptyState(message: Int) {
        creditsContainer.removeAllViews()
        creditsContainer.visibility = View.GONE
        emptyView.visibility = View.VISIBLE
        emptyView.setText(message)
        loadingView.visibility = View.GONE
    }

    private fun displayCredits(credits: List<CreditSection>) {
        emptyView.visibility = View.GONE
        creditsContainer.visibility = View.VISIBLE
        // Clearing first means a repeated call replaces the sections rather than appending to
        // them.
        creditsContainer.removeAllViews()

        credits.forEach { section ->
            val sectionView = buildCreditSectionView(section)
            creditsContainer.addView(sectionView)
        }
    }

    /**
     * Builds one vertical block per section: a bold uppercase role header, followed by one
     * TextView per name in list order.
     */
    private fun buildCreditSectionView(section: CreditSection): View {
        val context = requireContext()
        val sectionLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // This margin and the padding of 5 below are raw pixels, not dp, so the on-screen
                // spacing changes with display density.
                bottomMargin = 26
            }
        }

        val header = TextView(context).apply {
            // Locale.US keeps the uppercasing the same on every device locale.
            text = section.role.uppercase(Locale.US)
            setTextColor(ContextCompat.getColor(context, R.color.searchactivity_text))
            // Keeps the TextView's current typeface and only adds the bold style.
            setTypeface(typeface, Typeface.BOLD)
            letterSpacing = 0.1f
        }
        sectionLayout.addView(header)

        section.names.forEach { name ->
            val nameView = TextView(context).apply {
                text = name
                setTextColor(ContextCompat.getColor(context, R.color.searchactivity_subtext))
                setPadding(0, 5, 0, 0)
            }
            sectionLayout.addView(nameView)
        }

        return sectionLayout
    }

    companion object {
        /** Opens the credits of [item] over the app, as the app's other container pages open. */
        fun open(activity: MainActivity, item: MediaItem) {
            val metadata = item.mediaMetadata
            // A missing metadata field is stored as a null string, which onCreate reads back as a
            // null field.
            val arguments = bundleOf(
                "media_title" to metadata.title?.toString(),
                "media_artist" to metadata.artist?.toString(),
                "media_album" to metadata.albumTitle?.toString(),
                "media_artwork" to metadata.artworkUri?.toString()
            )
            (metadata.recordingYear ?: metadata.releaseYear)?.let { arguments.putInt("media_year", it) }
            activity.showContainer(ViewCreditsFragment().apply { this.arguments = arguments })
        }
    }
}
