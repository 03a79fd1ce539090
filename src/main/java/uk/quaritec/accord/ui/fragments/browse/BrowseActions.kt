/*
 * Shared helpers for the browse pages, written as Fragment extensions that reach the host by
 * casting to MainActivity, so they work only inside that activity. A page builds its layout with
 * inflateListPage, pushes further pages with openPage, starts playback with playSongs and opens a
 * song's popup with showSongMenu. The chosen menu action is carried out on the activity's player,
 * its favourites store or its sheet container.
 */
package uk.quaritec.accord.ui.fragments.browse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.dalletec.innertube.loadFavoriteKeys
import uk.dalletec.innertube.saveFavoriteKeys
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.MainActivity
import uk.quaritec.accord.ui.components.NavigationBar
import uk.quaritec.accord.ui.components.player.FloatingPanelLayout
import uk.quaritec.accord.ui.components.player.PlayerPopupMenu
import uk.quaritec.accord.ui.components.player.PlayerPopupMenu.MenuAction
import uk.quaritec.accord.ui.components.player.PlayerPopupMenu.MenuEntrySpec
import uk.quaritec.accord.ui.fragments.buildSongKey

/** A library page: a navigation bar titled [title] whose return button pops the page, over the list `R.id.list`. */
fun Fragment.inflateListPage(inflater: LayoutInflater, container: ViewGroup?, title: CharSequence): View {
    // Inflated without attaching; the caller returns the view from onCreateView and the fragment
    // machinery adds it.
    val view = inflater.inflate(R.layout.fragment_browse_list, container, false)
    val list = view.findViewById<RecyclerView>(R.id.list)
    list.layoutManager = LinearLayoutManager(requireContext())
    val navigationBar = view.findViewById<NavigationBar>(R.id.navigation_bar)
    navigationBar.setTitle(title)
    // The return button pops whatever page is on top of the current stack, which is this page
    // while it is visible.
    navigationBar.setOnReturnClickListener {
        (requireActivity() as MainActivity).fragmentSwitcherView.popCurrentFragment()
    }
    navigationBar.attach(list)
    return view
}

/** Pushes [page], made with [args], over the current page. */
fun Fragment.openPage(page: Fragment, args: Bundle) {
    // Arguments are set before the push, so the page's onCreateView can read them with
    // requireArguments.
    page.arguments = args
    (requireActivity() as MainActivity).fragmentSwitcherView.addFragmentToCurrentStack(page)
}

/** Plays [songs] from [index]; with no player yet the tap does nothing. */
fun Fragment.playSongs(songs: List<MediaItem>, index: Int) {
    val player = (requireActivity() as MainActivity).player ?: return
    // Replaces the whole queue; C.TIME_UNSET starts the item at index from its default position.
    player.setMediaItems(songs, index, C.TIME_UNSET)
    player.prepare()
    player.play()
}

/**
 * A song's menu: play next, add to queue, favourite or unfavourite, and, when [onRemove] is given,
 * remove from the playlist (the page asks the user first).
 */
fun Fragment.showSongMenu(anchor: View, song: MediaItem, onRemove: (() -> Unit)?) {
    val activity = requireActivity() as MainActivity
    val key = song.buildSongKey()
    // Favourites are read once, when the menu opens. The star icon, its label and the toggle all
    // use this snapshot, and the toggle saves the snapshot with the key added or removed.
    val favoriteKeys = activity.loadFavoriteKeys()
    val isFavorite = key in favoriteKeys
    PlayerPopupMenu.show(
        floatingPanelLayout = activity.findViewById<FloatingPanelLayout>(R.id.floating),
        anchor = anchor,
        items = buildList {
            add(MenuEntrySpec.Item(MenuAction.PLAY_NEXT, R.drawable.ic_skip_next_filled, R.string.popup_play_next))
            add(MenuEntrySpec.Item(MenuAction.ADD_TO_QUEUE, R.drawable.ic_queue_handle_popup, R.string.popup_add_to_queue))
            add(MenuEntrySpec.Item(MenuAction.ADD_TO_PLAYLIST, R.drawable.ic_playlist_small, R.string.popup_add_to_a_playlist))
            add(MenuEntrySpec.Item(MenuAction.ADD_TO_FAVORITE,
                if (isFavorite) R.drawable.ic_star_small else R.drawable.ic_star_hollow_small,
                if (isFavorite) R.string.popup_unfavourite else R.string.popup_add_to_favourite))
            add(MenuEntrySpec.Item(MenuAction.VIEW_CREDITS, R.drawable.ic_credits, R.string.popup_view_credits))
            // The remove entry, set off by a spacer, appears only for pages that pass onRemove.
            if (onRemove != null) {
                add(MenuEntrySpec.Spacer)
                add(MenuEntrySpec.Item(MenuAction.DELETE_FROM_PLAYLIST, R.drawable.ic_trash, R.string.popup_remove_from_playlist, true))
            }
        },
        showPlayerHeader = false,
        alphaTarget = activity.findViewById(R.id.shrink_container),
        screenOncePredicate = null
    ) { action, _ ->
        val player = activity.player
        when (action) {
            // Inserts right after the playing item: with item 3 playing, the song becomes item 4.
            // With no player, the action does nothing.
            MenuAction.PLAY_NEXT -> player?.addMediaItem(player.currentMediaItemIndex + 1, song)
            MenuAction.ADD_TO_QUEUE -> player?.addMediaItem(song)
            MenuAction.ADD_TO_FAVORITE ->
                activity.saveFavoriteKeys(if (isFavorite) favoriteKeys - key else favoriteKeys + key)
            MenuAction.DELETE_FROM_PLAYLIST -> onRemove?.invoke()
            MenuAction.ADD_TO_PLAYLIST -> activity.showContainer(AddToPlaylistFragment().apply {
                // The song is passed as a one-element list of bundles under media_items.
                arguments = Bundle().apply { putParcelableArrayList("media_items", arrayListOf(song.toBundle())) }
            })
            MenuAction.VIEW_CREDITS -> ViewCreditsFragment.open(activity, song)
            else -> Unit
        }
    }
}
