/*
 * Routes a click to one of many actions chosen by the integer variant. These actions fill the
 * search box and open detailed results, push a browse or detail fragment with a Bundle of
 * arguments onto the activity's fragment switcher stack, start playback of a song list, forward
 * the clicked item to a callback stored on an adapter, or show a song popup menu. The two
 * constructor values are cast to the types each variant expects only when onClick runs. The popup
 * branches read the saved favorite keys to pick the favorite entry's label and icon, and their
 * handlers queue songs on the activity's player or toggle the song in the favorites playlist
 * through the library helper.
 */
package uk.quaritec.accord.ui.fragments

import android.os.Bundle
import android.view.View

import androidx.media3.common.C
import androidx.media3.common.MediaItem

import uk.dalletec.innertube.loadFavoriteKeys
import uk.dalletec.innertube.models.AlbumItem
import uk.dalletec.innertube.models.SongItem
import uk.dalletec.innertube.models.YTItem
import uk.quaritec.accord.logic.player.toMediaItem
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.MainActivity
import uk.quaritec.accord.ui.adapters.BrowseAdapter
import uk.quaritec.accord.ui.adapters.LibraryHeadAdapter
import uk.quaritec.accord.ui.adapters.LibrarySearchAdapter
import uk.quaritec.accord.ui.adapters.OnlineSearchAdapter
import uk.quaritec.accord.ui.adapters.SearchAdapter
import uk.quaritec.accord.ui.adapters.browse.AlbumAdapter.AlbumListItem.Album
import uk.quaritec.accord.ui.adapters.browse.ArtistItem as BrowseArtistItem
import uk.quaritec.accord.ui.adapters.browse.PlaylistAdapter.PlaylistRow
import uk.quaritec.accord.ui.adapters.browse.SongAdapter
import uk.quaritec.accord.ui.components.player.FloatingPanelLayout
import uk.quaritec.accord.ui.components.player.PlayerPopupMenu
import uk.quaritec.accord.ui.fragments.browse.AddToPlaylistFragment.PlaylistItem as AddPlaylistItem
import uk.quaritec.accord.ui.fragments.browse.AlbumDetailFragment
import uk.quaritec.accord.ui.fragments.browse.AlbumDetailFragment.AlbumTrackAdapter
import uk.quaritec.accord.ui.fragments.browse.AlbumsFragment
import uk.quaritec.accord.ui.fragments.browse.ArtistDetailFragment
import uk.quaritec.accord.ui.fragments.browse.ArtistsFragment
import uk.quaritec.accord.ui.fragments.browse.OnlineAlbumDetailFragment
import uk.quaritec.accord.ui.fragments.browse.PlaylistDetailFragment
import uk.quaritec.accord.ui.fragments.browse.PlaylistsFragment
import uk.quaritec.accord.ui.fragments.browse.SongFragment
import uk.quaritec.libphonograph.dynamicitem.Favorite

/**
 * One listener type serves many call sites; variant picks the branch and fixes what first and
 * second must be. A mismatched pair fails with ClassCastException at click time, not at
 * construction.
 */
class SearchItemClickListener(val variant: Int, private val first: Any, private val second: Any): View.OnClickListener{
    /**
     * Only variants 7, 12, 14 and 17 use the clicked view, as a menu anchor, and they force it
     * non-null with !!; the other branches ignore it.
     */
    override fun onClick(view: View?) {
        when (variant) {
            //SearchFragment - search suggestion
            0 -> {
                val searchFragment = first as SearchFragment
                val q = second as String
                // The text is set before the selection, so the index q.length falls inside the new
                // text and the cursor lands at its end; for "rain", q.length is 4.
                searchFragment.searchInputDetail.setText(q)
                searchFragment.searchInputDetail.setSelection(q.length)
                // Typing the suggestion and opening results happen together, so one tap both shows
                // the query and runs the detailed search.
                searchFragment.openDetailedResults(q)
            }
            //BrowseAdapter
            1 -> {
                val adapter = first as BrowseAdapter
                val holder = second as LibraryHeadAdapter.ViewHolder
                // The adapter's context must be a MainActivity because the fragment switcher lives
                // there.
                val acti = adapter.context as MainActivity
                val fr = acti.fragmentSwitcherView
                // The section is looked up by the holder's current binding position in browseList,
                // and any section type other than PLAYLISTS, ARTISTS or ALBUMS opens the song
                // list.
                val fragment = when(adapter.browseList[holder.bindingAdapterPosition]) {
                    LibraryHeadAdapter.SectionType.PLAYLISTS -> PlaylistsFragment()
                    LibraryHeadAdapter.SectionType.ARTISTS -> ArtistsFragment()
                    LibraryHeadAdapter.SectionType.ALBUMS -> AlbumsFragment()
                    else -> SongFragment()
                }
                // Adding to the current stack, rather than replacing it, lets back navigation
                // return to the library head.
                fr.addFragmentToCurrentStack(fragment)
            }
            //LibrarySearchAdapter - Song
            2 -> {
                val adapter = first as LibrarySearchAdapter
                // The adapter's onSongClick is cast to a two-argument function and called with the
                // song and the adapter's whole songQueue, so the handler can start playback from
                // that song within the queue.
                val song = second as LibrarySearchAdapter.Item.Song
                (adapter.onSongClick as (LibrarySearchAdapter.Item.Song, List<MediaItem>) -> Unit)(song, adapter.songQueue as List<MediaItem>)
            }
            //LibrarySearchAdapter - Artist
            3 -> {
                val adapter = first as LibrarySearchAdapter
                // onArtistClick is cast to a one-argument function and handed the artist item; the
                // adapter's owner decides what opening an artist means.
                val artist = second as LibrarySearchAdapter.Item.ArtistItem
                (adapter.onArtistClick as (LibrarySearchAdapter.Item.ArtistItem) -> Unit)(artist)
            }
            //LibrarySearchAdapter - Album
            4 -> {
                val adapter = first as LibrarySearchAdapter
                // Same pattern as the artist branch, using onAlbumClick with the album item.
                val album = second as LibrarySearchAdapter.Item.AlbumItem
                (adapter.onAlbumClick as (LibrarySearchAdapter.Item.AlbumItem) -> Unit)(album)
            }
            //LibrarySearchAdapter - Playlist
            5 -> {
                val adapter = first as LibrarySearchAdapter
                // Same pattern again, using onPlaylistClick with the playlist item.
                val playlist = second as LibrarySearchAdapter.Item.PlaylistItem
                (adapter.onPlaylistClick as (LibrarySearchAdapter.Item.PlaylistItem) -> Unit)(playlist)
            }
            //OnlineSearchAdapter
            6 -> {
                val adapter = first as OnlineSearchAdapter
                val item = second as YTItem
                // The click is delegated whole to the adapter's onItemClickListener, which
                // receives any YTItem kind.
                adapter.onItemClickListener(item)
            }
            //OnlineSearchAdapter
            7 -> {
                val adapter = first as OnlineSearchAdapter
                val item = second as SongItem
                // The song menu listener gets the clicked view so the menu can be anchored to it.
                adapter.onSongMenuClickListener(item, view!!)
            }
            //SongAdapters(Browses) - Album
            8 -> {
                val adapter = first as SongAdapter
                val item = second as Album

                // The adapter's fragment must be an AlbumsFragment, which is used only to reach
                // its MainActivity.
                val fragment = adapter.fragment as AlbumsFragment
                val acti = fragment.activity as MainActivity
                val fr = acti.fragmentSwitcherView

                val title = item.title
                val artist = item.artist
                val albumId = item.albumId

                val albumDetailFragment = AlbumDetailFragment()
                val args = Bundle()
                args.putString("album_title", title)
                args.putString("album_artist", artist)
                // album_id is written only when an id exists, so for an album without one the key
                // is absent from the arguments rather than holding a placeholder.
                if (albumId != null) {
                    args.putLong("album_id", albumId)
                }
                albumDetailFragment.arguments = args
                fr.addFragmentToCurrentStack(albumDetailFragment)
            }
            //LibrarySearchAdapter - Browse artist
            9 -> {
                val adapter = first as LibrarySearchAdapter
                val item = second as BrowseArtistItem

                // The adapter's onAlbumClick value is cast to ArtistsFragment and used only to
                // reach its activity.
                val fragment = adapter.onAlbumClick as ArtistsFragment
                val acti = fragment.activity as MainActivity
                val fr = acti.fragmentSwitcherView

                val title = item.name


                val artistDetailFragment = ArtistDetailFragment()
                val args = Bundle()
                // Only the artist name is passed, under "artist_name"; the detail screen gets no
                // id.
                args.putString("artist_name", title)
                artistDetailFragment.arguments = args
                fr.addFragmentToCurrentStack(artistDetailFragment)
            }
            //LibrarySearchAdapter - Playlist row
            10 -> {
                val adapter = first as LibrarySearchAdapter
                val item = second as PlaylistRow

                // This branch takes the activity straight from the adapter instead of casting a
                // context.
                val acti = adapter.mainActivity
                val fr = acti.fragmentSwitcherView

                val playlistId = item.playlistId
                val title = item.title
                // The count is the size of the row's songs list; a row holding 12 songs sends
                // playlist_count 12.
                val trackCount = item.songs.size

                val playlistDetailFragment = PlaylistDetailFragment()
                val args = Bundle()
                // A Bundle long cannot hold null, so a missing playlist id is sent as -1L.
                args.putLong("playlist_id", playlistId ?: -1L)
                args.putString("playlist_title", title)
                args.putInt("playlist_count", trackCount)
                playlistDetailFragment.arguments = args
                fr.addFragmentToCurrentStack(playlistDetailFragment)
            }
            //SongAdapters(Browses) - Song
            11 -> {
                val adapter = first as SongAdapter
                val item = second as SongAdapter.SongListItem.Track

                val fr = adapter.fragment as SongFragment
                val act = fr.activity as MainActivity

                // Without a player the click does nothing.
                val player = act.player ?: return

                val mediaItems = adapter.songList

                // The target index is the position of the clicked track's MediaItem in the
                // adapter's list, found by equality; the third song gives 2.
                val targetIndex = mediaItems.indexOf(item.mediaItem)

                // Replacing the whole list makes the adapter's songs the new queue. C.TIME_UNSET
                // starts the chosen item at its default position, and prepare must precede play
                // for the media to load.
                player.setMediaItems(mediaItems, targetIndex, C.TIME_UNSET)
                player.prepare()
                player.play()
            }
            //SearchFragment
            12 -> {
                val fragment = first as SearchFragment
                // The menu is anchored to the clicked view and shown for the online song in
                // second.
                fragment.showOnlineSongMenu(view!!, second as SongItem, false)
            }
            //OnlineSearchAdapter
            13 -> {
                val adapter = first as OnlineSearchAdapter
                val item = second as AddPlaylistItem
                (adapter.onSongMenuClickListener as (AddPlaylistItem) -> Unit)(item)
            }
            //OnlineAlbumDetailFragment
            14 -> {
                val fragment = first as OnlineAlbumDetailFragment
                val item = second as SongItem
                val floatingPanelLayout =
                    (fragment.requireActivity() as MainActivity).findViewById<FloatingPanelLayout>(R.id.floating) ?: return
                val shrinkContainer =
                    (fragment.requireActivity() as MainActivity).findViewById<View>(R.id.shrink_container)
                val mediaItem = item.toMediaItem()
                // Favorite status is read once, when the menu opens, by checking the song key
                // against the saved keys. A change made elsewhere while the menu is open is not
                // reflected.
                val favoriteKeys = fragment.requireContext().loadFavoriteKeys()
                val isFavorite = mediaItem.buildSongKey() in favoriteKeys
                // Example: a saved song gets the "unfavourite" text with the filled star, and an
                // unsaved song gets "add to favourite" with the hollow star.
                val favoriteTitle = if (isFavorite) R.string.popup_unfavourite else R.string.popup_add_to_favourite
                val favoriteIcon = if (isFavorite) R.drawable.ic_star_small else R.drawable.ic_star_hollow_small

                // Spacer entries split the menu into groups: play next; playlist and favorite;
                // station and lyrics.
                PlayerPopupMenu.show(
                    floatingPanelLayout = floatingPanelLayout,
                    anchor = view!!,
                    items = listOf(
                        PlayerPopupMenu.MenuEntrySpec.Item(PlayerPopupMenu.MenuAction.PLAY_NEXT, R.drawable.ic_skip_next_filled, R.string.popup_play_next),
                        PlayerPopupMenu.MenuEntrySpec.Spacer,
                        PlayerPopupMenu.MenuEntrySpec.Item(PlayerPopupMenu.MenuAction.ADD_TO_PLAYLIST, R.drawable.ic_playlist_small, R.string.popup_add_to_a_playlist),
                        PlayerPopupMenu.MenuEntrySpec.Item(PlayerPopupMenu.MenuAction.ADD_TO_FAVORITE, favoriteIcon, favoriteTitle),
                        PlayerPopupMenu.MenuEntrySpec.Spacer,
                        PlayerPopupMenu.MenuEntrySpec.Item(PlayerPopupMenu.MenuAction.CREATE_STATION, R.drawable.ic_square, R.string.popup_create_station),
                        PlayerPopupMenu.MenuEntrySpec.Item(PlayerPopupMenu.MenuAction.SHARE_LYRICS, R.drawable.ic_share, R.string.popup_share_lyrics)
                    ),
                    showPlayerHeader = false,
                    alphaTarget = shrinkContainer,
                    screenOncePredicate = null,
                    actionHandler = { action, _ ->
                        when (action) {
                            // The song is inserted at currentMediaItemIndex + 1, right after the
                            // playing item; with index 4 it goes to 5. If the player is null, the
                            // safe call skips the call and its arguments, so the !! inside them is
                            // never evaluated.
                            PlayerPopupMenu.MenuAction.PLAY_NEXT -> {
                                (fragment.requireActivity() as MainActivity).player?.addMediaItem(
                                    (fragment.requireActivity() as MainActivity).player!!.currentMediaItemIndex + 1,
                                    mediaItem
                                )
                            }
                            // Both the playlist and favorite entries toggle the song in the
                            // favorites playlist, found by the title the library helper returns.
                            // If the fragment has no context, return@show leaves the handler
                            // without acting.
                            PlayerPopupMenu.MenuAction.ADD_TO_PLAYLIST,
                            PlayerPopupMenu.MenuAction.ADD_TO_FAVORITE -> {
                                val playlistTitle = (fragment.requireActivity() as MainActivity).mLibraryHelper.getFavoritesPlaylistTitle(
                                    fragment.context ?: return@show
                                )
                                fragment.toggleFavorite(
                                    mediaItem,
                                    (fragment.requireActivity() as MainActivity).mLibraryHelper.findPlaylistByKey(playlistTitle)
                                )
                            }
                            // The station entry and any other action, including lyrics sharing, do
                            // nothing here.
                            PlayerPopupMenu.MenuAction.CREATE_STATION -> Unit
                            else -> Unit
                        }
                    }
                )
            }
            //SearchAdapter
            15 -> {
                val adapter = first as SearchAdapter
                // The album click is passed to the SearchAdapter's own onAlbumClick.
                adapter.onAlbumClick(second as AlbumItem)
            }
            //AlbumDetailFragment.AlbumTrackAdapter
            16 -> {
                // The adapter's outer value is cast to a function taking an AlbumItem and called
                // with second.
                val adapter = first as AlbumTrackAdapter
                (adapter.outer as (AlbumItem) -> Unit)(second as AlbumItem)
            }
            //PlaylistDetailFragment
            17 -> {
                val fragment = first as PlaylistDetailFragment
                val mediaItem = second as MediaItem
                val floatingPanelLayout =
                    (fragment.requireActivity() as MainActivity).findViewById<FloatingPanelLayout>(R.id.floating) ?: return
                val shrinkContainer =
                    (fragment.requireActivity() as MainActivity).findViewById<View>(R.id.shrink_container)
                // The song key is built once and compared against the saved favorite keys to set
                // the favorite entry's look.
                val identity = mediaItem.buildSongKey()
                val isFavorite = identity in fragment.requireContext().loadFavoriteKeys()
                val favoriteTitle = if (isFavorite) R.string.popup_unfavourite else R.string.popup_add_to_favourite
                val favoriteIcon = if (isFavorite) R.drawable.ic_star_small else R.drawable.ic_star_hollow_small
                // Removing is offered only for an ordinary playlist: neither the favorite target
                // nor a Favorite instance.
                val showDelete = !fragment.isFavoriteTarget && fragment.currentPlaylist !is Favorite

                PlayerPopupMenu.show(
                    floatingPanelLayout = floatingPanelLayout,
                    anchor = view!!,
                    items = buildList {
                        // buildList keeps the insertion order, so play next, add to queue and
                        // favorite always come first.
                        add(PlayerPopupMenu.MenuEntrySpec.Item(PlayerPopupMenu.MenuAction.PLAY_NEXT, R.drawable.ic_skip_next_filled, R.string.popup_play_next))
                        add(PlayerPopupMenu.MenuEntrySpec.Item(PlayerPopupMenu.MenuAction.ADD_TO_QUEUE, R.drawable.ic_queue_handle_popup, R.string.popup_add_to_queue))
                        add(PlayerPopupMenu.MenuEntrySpec.Item(PlayerPopupMenu.MenuAction.ADD_TO_FAVORITE, favoriteIcon, favoriteTitle))
                        // The delete entry is added with a spacer before it, setting it apart from
                        // the other actions.
                        if (showDelete) {
                            add(PlayerPopupMenu.MenuEntrySpec.Spacer)
                            add(PlayerPopupMenu.MenuEntrySpec.Item(PlayerPopupMenu.MenuAction.DELETE_FROM_PLAYLIST, R.drawable.ic_trash, R.string.popup_remove_from_playlist, true))
                        }
                    },
                    showPlayerHeader = false,
                    alphaTarget = shrinkContainer,
                    screenOncePredicate = null,
                    actionHandler = { action, _ ->
                        when (action) {
                            // As in the album menu, the song goes right after the current item,
                            // and nothing happens without a player.
                            PlayerPopupMenu.MenuAction.PLAY_NEXT -> {
                                (fragment.requireActivity() as MainActivity).player?.addMediaItem(
                                    (fragment.requireActivity() as MainActivity).player!!.currentMediaItemIndex + 1,
                                    mediaItem
                                )
                            }
                            // Add to queue appends the song at the end of the player's list.
                            PlayerPopupMenu.MenuAction.ADD_TO_QUEUE -> {
                                (fragment.requireActivity() as MainActivity).player?.addMediaItem(mediaItem)
                            }
                            // As in the album menu, this toggles favorites and stops if the
                            // fragment has lost its context.
                            PlayerPopupMenu.MenuAction.ADD_TO_PLAYLIST,
                            PlayerPopupMenu.MenuAction.ADD_TO_FAVORITE -> {
                                val playlistTitle = (fragment.requireActivity() as MainActivity).mLibraryHelper.getFavoritesPlaylistTitle(
                                    fragment.context ?: return@show
                                )
                                fragment.toggleFavorite(
                                    mediaItem,
                                    (fragment.requireActivity() as MainActivity).mLibraryHelper.findPlaylistByKey(playlistTitle)
                                )
                            }
                            // Deletion goes through the fragment's confirmation step.
                            PlayerPopupMenu.MenuAction.DELETE_FROM_PLAYLIST -> fragment.confirmDeleteSong(mediaItem)
                            else -> Unit
                        }
                    }
                )
            }
            //AlbumDetailFragment.AlbumTrackAdapter
            else -> {
                // Every variant not listed above, including values over 17 and negatives, is
                // treated as a track click and calls the adapter's outer function with a
                // MediaItem.
                val adapter = first as AlbumTrackAdapter
                (adapter.outer as (MediaItem) -> Unit)(second as MediaItem)
            }

        }
    }
}
