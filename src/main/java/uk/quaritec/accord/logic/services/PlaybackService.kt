/*
 * Runs one ExoPlayer, wrapped in EndedWorkaroundPlayer, behind a single library session that every
 * controller gets, plus the service's own browser on that session. Items reach the player by video
 * id: the data source swaps each id for a stream address when the item is opened, using a
 * prefetched address if there is one. Player events drive the rest. A new item refreshes the
 * bitrate and loads lyrics off the main thread. Play, pause and seeks re-run the lyric timer,
 * which updates the notification line by line on a main-looper handler. The session callback
 * answers resumption, the recent root and get_lyrics. onCreate must run before anything that uses
 * the player, lastPlayedManager or controller.
 */
package uk.quaritec.accord.logic.services

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.BitmapLoader
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSession.MediaItemsWithStartPosition
import androidx.media3.session.`MediaSessionStub$$ExternalSyntheticLambda81`
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import uk.dalletec.innertube.YouTube
import uk.dalletec.innertube.models.SongItem
import uk.quaritec.accord.logic.getFile
import uk.quaritec.accord.logic.player.LastPlayedManager
import uk.quaritec.accord.logic.player.LrcUtils
import uk.quaritec.accord.logic.player.Queue
import uk.quaritec.accord.logic.player.SemanticLyrics
import uk.quaritec.accord.logic.player.YTPlayerUtils
import uk.quaritec.accord.logic.player.GET_LYRICS
import uk.quaritec.accord.logic.player.exoplayer.EndedWorkaroundPlayer
import uk.quaritec.accord.logic.player.toBundle
import uk.quaritec.accord.logic.player.toMediaItem
import uk.quaritec.accord.logic.recommendations.DeezerRecommendationsClient
import uk.quaritec.accord.logic.recommendations.SpotifyRecommendation
import uk.quaritec.accord.logic.recommendations.SpotifyRecommendationsClient
import uk.quaritec.accord.logic.ui.InnerMeiZuLyricsMediaNotificationProvider
import uk.quaritec.accord.ui.adapters.browse.applyLyrics
import uk.quaritec.accord.ui.adapters.browse.updateBitrate
import uk.quaritec.accord.ui.fragments.getDefaultSharedPreferences

/** Plays the queue for every controller (the app's screens, media buttons, the system) through one library session. */
class PlaybackService : MediaLibraryService() {
    /** The song a recommendation search starts from. */
    data class RecommendationSeed(val title: String, val artist: String) {
        /**
         * The title and artist are joined by one space and then trimmed, so a seed with an empty
         * artist searches only its title: ("Song", "") gives "Song".
         */
        val query: String get() = "$title $artist".trim()
    }

    /**
     * With a SupervisorJob, one failed child coroutine does not cancel the scope or its other
     * children. Main means launched work starts on the main thread, where the player and session
     * are used. onDestroy cancels the scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    var recommendationsJob: Job? = null
    /**
     * It is nullable so that onDestroy can clear it, and scheduleSendingLyrics returns early once
     * it is null.
     */
    var endedWorkaroundPlayer: EndedWorkaroundPlayer? = null
    var mediaSession: MediaLibrarySession? = null
    lateinit var lastPlayedManager: LastPlayedManager

    /** The service's own browser on its session, for the queue changes the service makes itself. */
    lateinit var controller: MediaBrowser
    var currentQueue: Queue? = null
    var bitrate: Int? = null
    /**
     * The main thread reads this in scheduleSendingLyrics and in the get_lyrics command. While it
     * is null, no line is highlighted and no next line is scheduled.
     */
    var lyrics: SemanticLyrics? = null

    @JvmField
    var lastSentHighlightedLyric: String? = null

    /**
     * The map is keyed by video id. prefetchStreamUrl writes it from a coroutine, and
     * resolveStream reads it on the player's loading thread, so it must tolerate concurrent
     * access.
     */
    private val streamUrls = ConcurrentHashMap<String, String>()
    private val lyricsHandler = Handler(Looper.getMainLooper())
    /**
     * This is one shared instance, so removeCallbacks can always cancel the pending tick before a
     * new one is posted. It passes false, so a tick only updates the notification when the line
     * text changes.
     */
    private val sendLyrics = Runnable { scheduleSendingLyrics(false) }
    /**
     * This is a getter, so each read fetches the default preferences again.
     */
    private val settings get() = getDefaultSharedPreferences()

    override fun onCreate() {
        super.onCreate()
        // Catalogue items carry their video id; the stream address is looked up when the player opens them.
        val dataSource = ResolvingDataSource.Factory(DefaultDataSource.Factory(this)) { spec -> resolveStream(spec) }
        // The custom media source factory routes every item the player opens through
        // resolveStream.
        val player = EndedWorkaroundPlayer(ExoPlayer.Builder(this).setMediaSourceFactory(DefaultMediaSourceFactory(dataSource)).build())
        endedWorkaroundPlayer = player
        // LastPlayedManager needs the player, so it is created only after the player exists.
        lastPlayedManager = LastPlayedManager(this, player)
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // loadLyrics returns at once, and the new song's lyrics are applied later, when
                // the background load finishes.
                updateBitrate(mediaItem)
                loadLyrics(mediaItem)
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // A single call both starts and stops the timer. Playing posts the next line, and
                // pausing only removes the pending tick, because scheduleSendingLyrics posts again
                // only while isPlaying is true.
                scheduleSendingLyrics(false)
                if (!isPlaying) lastPlayedManager.save()
            }
            override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) =
                scheduleSendingLyrics(false)
        })
        setMediaNotificationProvider(InnerMeiZuLyricsMediaNotificationProvider(this, LastPlayedManager.TickerProvider(this)))
        // Every artwork request from the session, whether raw bytes or a URI, goes through
        // artwork(). supportsMimeType returns true, so no type is turned away before loading.
        val session = MediaLibrarySession.Builder(this, player, SessionCallback()).setBitmapLoader(object : BitmapLoader {
            override fun supportsMimeType(mimeType: String) = true
            override fun decodeBitmap(data: ByteArray) = artwork(data, 8)
            override fun loadBitmap(uri: Uri) = artwork(uri, 0)
        }).build()
        mediaSession = session
        // The browser connects asynchronously. controller is assigned on the main executor only
        // once the connection completes, and until then it is uninitialized, which onDestroy
        // checks.
        val browser = MediaBrowser.Builder(this, session.token).buildAsync()
        browser.addListener({ controller = browser.get() }, mainExecutor)
    }

    // The session's artwork loads through the app's image loader, bounded to the notification's artwork size.
    private fun artwork(data: Any, classId: Int): ListenableFuture<Bitmap> = CallbackToFutureAdapter.getFuture {
        `MediaSessionStub$$ExternalSyntheticLambda81`(this, data, ARTWORK_SIZE, classId).attachCompleter(it)
    }

    /**
     * Every controller gets the same session. After onDestroy this returns null.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = mediaSession

    override fun onDestroy() {
        // The last-played state is saved while the player still holds its queue and position.
        lastPlayedManager.save()
        // The pending tick is removed and the scope is cancelled before anything is released, so
        // no lyric update or coroutine touches a released session or player.
        lyricsHandler.removeCallbacks(sendLyrics)
        scope.cancel()
        if (::controller.isInitialized) controller.release()
        // The session is released before its player. Both fields are then nulled, so later calls
        // to scheduleSendingLyrics return early.
        mediaSession?.release()
        endedWorkaroundPlayer?.release()
        mediaSession = null
        endedWorkaroundPlayer = null
        super.onDestroy()
    }

    private fun resolveStream(spec: DataSpec): DataSpec {
        // A URI without a video id passes through unchanged.
        val videoId = LrcUtils.youtubeMediaIdFromUri(spec.uri) ?: return spec
        // This uses the prefetched address when there is one. Otherwise it fetches the address,
        // blocking the loading thread until the fetch ends. A failure is rethrown by getOrThrow,
        // so opening the item fails and the player reports the error.
        val url = streamUrls[videoId] ?: runBlocking { YTPlayerUtils.streamUrlForPlayback(videoId) }.getOrThrow()
        // withUri keeps the rest of the spec, such as position and length, and replaces only the
        // address.
        return spec.withUri(Uri.parse(url))
    }

    /** Looks the stream address up ahead of playback; a failure is left for playback to report. */
    suspend fun prefetchStreamUrl(mediaId: String) {
        // Only a success is cached. After a failure, resolveStream tries the lookup again when the
        // item is opened.
        YTPlayerUtils.streamUrlForPlayback(mediaId).onSuccess { streamUrls[mediaId] = it }
    }

    private fun loadLyrics(mediaItem: MediaItem?) {
        scope.launch {
            // Finding the file and parsing the lyrics run on IO. A null item, or an item without a
            // file, passes null on to applyLyrics.
            val loaded = withContext(Dispatchers.IO) { mediaItem?.getFile()?.let(LrcUtils::loadLyrics) }
            // This runs back on the main thread, because the scope's dispatcher is Main.
            applyLyrics(loaded)
        }
    }

    /**
     * Highlights the lyric line at the current position and shows it in the notification, then schedules the next line
     * while playing. [newLyrics] resends the line even when its text did not change.
     */
    fun scheduleSendingLyrics(newLyrics: Boolean) {
        // The pending tick is removed first, so at most one tick is ever pending.
        lyricsHandler.removeCallbacks(sendLyrics)
        val player = endedWorkaroundPlayer ?: return
        // The position is read once and used for both the current line and the delay. For example,
        // at 12300 ms with the next line starting at 15000 ms, the tick is posted 2700 ms later.
        val position = player.currentPosition
        val line = lyrics?.lineAt(position)?.text
        // A change to a null line, such as seeking back before the first line, also counts as a
        // change.
        if (newLyrics || line != lastSentHighlightedLyric) {
            lastSentHighlightedLyric = line
            // The notification rebuild is what shows the newly stored line.
            mediaSession?.let { onUpdateNotification(it, isPlaybackOngoing) }
        }
        // With no line after the position (past the last line, or no lyrics), the chain of ticks
        // ends here.
        val next = lyrics?.nextStartAfter(position) ?: return
        // The delay is always positive, because nextStartAfter only returns starts after the
        // position. While paused, nothing is posted until onIsPlayingChanged runs again.
        if (player.isPlaying) lyricsHandler.postDelayed(sendLyrics, next - position)
    }

    /**
     * Recommendations for [seed] from the provider [providerName], or from the setting when it is null (YouTube unless it
     * names Spotify or Deezer), each looked up in the catalogue; after [initialQueueRecommendations], without repeats.
     */
    suspend fun recommendationsSearch(
        providerName: String?,
        seed: RecommendationSeed,
        player: MediaBrowser,
        initialQueueRecommendations: List<MediaItem>,
    ): List<MediaItem> {
        // An explicit providerName overrides the setting.
        val provider = providerName ?: settings.getString(PROVIDER_KEY, null)
        // An unreachable provider gives no recommendations rather than failing the queue.
        fun fetch(urlKey: String, defaultUrl: String, get: (String, String) -> List<*>) =
            runCatching { get(settings.getString(urlKey, null) ?: defaultUrl, seed.query) }.getOrElse { emptyList<Any>() }
        val found = withContext(Dispatchers.IO) {
            val suggested = when (provider) {
                "spotify" -> fetch(SpotifyRecommendationsClient.BASE_URL_KEY, SpotifyRecommendationsClient.DEFAULT_BASE_URL,
                    SpotifyRecommendationsClient::fetchRecommendations)
                "deezer" -> fetch(DeezerRecommendationsClient.BASE_URL_KEY, DeezerRecommendationsClient.DEFAULT_BASE_URL,
                    DeezerRecommendationsClient::fetchRecommendations)
                else -> null
            }
            // The YouTube fallback runs only when the provider is neither "spotify" nor "deezer".
            // A provider that fails returns an empty, non-null list, so it gives no results rather
            // than falling back. Each suggestion keeps its order, and suggestions whose query
            // finds no song are dropped. The fallback searches songs by the seed's artist alone,
            // and a failed search gives an empty list.
            suggested?.mapNotNull { firstSong((it as SpotifyRecommendation).query) }
                ?: YouTube.search(seed.artist, YouTube.SearchFilter.SONGS).getOrNull()?.items.orEmpty().filterIsInstance<SongItem>()
        }
        // The initial recommendations come first, and duplicates by mediaId keep their first
        // occurrence: initial [a, b] with found [b, c] gives [a, b, c].
        return (initialQueueRecommendations + found.map { it.toMediaItem() }).distinctBy { it.mediaId }
    }

    /**
     * This returns null when the search fails, finds nothing, or its first hit is not a song. It
     * never looks past the first hit.
     */
    private suspend fun firstSong(query: String) =
        YouTube.search(query, YouTube.SearchFilter.SONGS).getOrNull()?.items?.firstOrNull() as? SongItem

    private inner class SessionCallback : MediaLibrarySession.Callback {
        override fun onPlaybackResumption(mediaSession: MediaSession, controller: MediaSession.ControllerInfo): ListenableFuture<MediaItemsWithStartPosition> {
            // The future is returned at once and completed later by playbackResumptionJob, which
            // runs on the main scope. This path passes true, and onGetChildren passes false.
            val settable = SettableFuture.create<MediaItemsWithStartPosition>()
            scope.launch { playbackResumptionJob(settable, true) }
            return settable
        }

        // The system asks for the recent root to show the last played song without starting playback.
        override fun onGetLibraryRoot(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, params: LibraryParams?) =
            Futures.immediateFuture(LibraryResult.ofItem(folder(if (params?.isRecent == true) RECENT_ROOT else ROOT), params))

        override fun onGetChildren(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo, parentId: String, page: Int, pageSize: Int, params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            // Every other parent, the main root included, gets an empty list.
            if (parentId != RECENT_ROOT) return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.of(), params))
            // The same job fills the future here, and its items are then re-marked as playable
            // rather than browsable.
            val settable = SettableFuture.create<MediaItemsWithStartPosition>()
            scope.launch { playbackResumptionJob(settable, false) }
            // A library result lists only items marked browsable or playable.
            return Futures.transform(settable, { result ->
                LibraryResult.ofItemList(result.mediaItems.map { item ->
                    item.buildUpon().setMediaMetadata(item.mediaMetadata.buildUpon().setIsBrowsable(false).setIsPlayable(true).build()).build()
                }, params)
            }, MoreExecutors.directExecutor())
        }

        // Controllers fetch the current song's lyrics with get_lyrics, the command the service broadcasts when they change.
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo) =
            MediaSession.ConnectionResult.AcceptedResultBuilder(session).setAvailableSessionCommands(
                MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon().add(SessionCommand(GET_LYRICS, Bundle.EMPTY)).build(),
            ).build()

        /**
         * get_lyrics answers immediately with the current lyrics as a bundle. Any other custom
         * command goes to the default handling.
         */
        override fun onCustomCommand(session: MediaSession, controller: MediaSession.ControllerInfo, customCommand: SessionCommand, args: Bundle) =
            if (customCommand.customAction == GET_LYRICS) Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS, lyrics.toBundle()))
            else super.onCustomCommand(session, controller, customCommand, args)

        /**
         * This builds an item with only an id, marked browsable and not playable, which is the
         * shape returned for both roots.
         */
        private fun folder(id: String) = MediaItem.Builder().setMediaId(id)
            .setMediaMetadata(MediaMetadata.Builder().setIsBrowsable(true).setIsPlayable(false).build()).build()
    }

    companion object {
        /**
         * recommendationsSearch reads this key. The values "spotify" and "deezer" choose those
         * providers, and any other value, or none, means the YouTube search.
         */
        const val PROVIDER_KEY = "settings_recommendation_engine_provider"
        private const val ROOT = "root"
        private const val RECENT_ROOT = "recent"
        private const val ARTWORK_SIZE = 512
    }
}
