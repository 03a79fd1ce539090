/*
 * Keeps a collapsed bar and an expanded player in step with one Player. Setting player moves this
 * view's listener to the new player, and every onEvents call runs update. update refreshes the
 * titles, play/pause labels, cover pause scale and queue, and on a media id change it also reloads
 * the cover, backdrop and lyrics. Lyrics are fetched from the session with the GET_LYRICS custom
 * command into lyricsViewModel. While the view is attached, a MainScope rebuilds lyricsView from
 * that flow and runs the scroll sync. The cover's place blends its laid-out spot (fraction 0) with
 * a small spot at the column's top-left (fraction 1), multiplied by the pause scale.
 */
package uk.quaritec.accord.ui.components.player

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.findViewTreeOnBackPressedDispatcherOwner
import androidx.core.content.ContextCompat
import androidx.core.view.doOnNextLayout
import androidx.core.view.isVisible
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil3.imageLoader
import coil3.request.Disposable
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.toBitmap
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import uk.quaritec.accord.logic.player.GET_LYRICS
import uk.quaritec.accord.logic.player.toSemanticLyrics
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.adapters.GenreDiffCallback
import uk.quaritec.accord.ui.adapters.QueuePreviewAdapter
import uk.quaritec.accord.ui.adapters.browse.SuspendAction
import uk.quaritec.accord.ui.components.lyrics.Lyric
import uk.quaritec.accord.ui.components.lyrics.Lyrics
import uk.quaritec.accord.ui.components.lyrics.LyricsView
import uk.quaritec.accord.ui.components.lyrics.LyricsViewModel
import uk.quaritec.accord.ui.components.lyrics.syncLyricsScroll
import uk.quaritec.accord.ui.components.scroll.ListenableNestedScrollView
import uk.quaritec.accord.ui.fragments.getDefaultSharedPreferences
import uk.quaritec.cupertino.widget.image.SimpleImageView

/**
 * The player in MainActivity's floating panel: a bar at the bottom with the current song, which
 * opens into the full player (cover, title, play/pause, lyrics, and the queue).
 */
class FullPlayer(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), Player.Listener,
    MediaController.Listener {

    /**
     * NORMAL shows the large cover with the lyrics, and PLAYLIST shows the small cover with the
     * queue.
     */
    enum class ContentType { NORMAL, PLAYLIST }

    val fullScreenAlbumRenderer = FullScreenAlbumRenderer()
    val lyricsViewModel = LyricsViewModel()
    val queueAdapter = QueuePreviewAdapter()
    val coverSimpleImageView: SimpleImageView
    private val content: View
    private val backdrop: ImageView
    private val title: TextView
    private val previewTitle: TextView
    private val playPause: Button
    private val previewPlayPause: Button
    private val queue: RecyclerView
    private val lyricsScroll: ListenableNestedScrollView
    private val lyricsView: LyricsView
    /**
     * Shared by reference with syncLyricsScroll. It is false from when new lyrics are set until
     * lyricsView finishes its next layout.
     */
    private val isLyricsLayoutFinished = Ref.BooleanRef()
    /**
     * Written by the lyrics scroll view's user-scrolling callback and read by the scroll sync.
     */
    private val isUserScrolling = Ref.BooleanRef()
    /**
     * Starts disabled. setExpanded enables it only while the player is expanded, where back
     * collapses it.
     */
    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = setExpanded(false)
    }

    var contentType = ContentType.NORMAL
        private set
    /**
     * 0 in NORMAL, 1 in PLAYLIST, and in between while switching. animateCoverChange and
     * applyCoverScale read it.
     */
    var transformationFraction = 0f
    /**
     * Goes towards 1 while playing or with nothing loaded, and towards PAUSE_SCALE while paused.
     */
    var coverPauseScale = 1f
    /**
     * The last target asked for, so repeated update calls with the same state do not restart the
     * pause animation.
     */
    private var pauseScaleTarget = 1f
    // Where the cover goes in PLAYLIST, from its laid-out place in NORMAL
    private var playlistCoverScale = 1f
    private var playlistCoverX = 0f
    private var playlistCoverY = 0f
    private var contentAnimator: ValueAnimator? = null
    private var pauseAnimator: ValueAnimator? = null

    private var scope: CoroutineScope? = null
    private var coverRequest: Disposable? = null
    /**
     * The media id whose cover and lyrics are currently shown. Any change reloads both.
     */
    private var shownMediaId: String? = null
    /**
     * Each renderBackdrop call increments this, and applyBackdropOnMain accepts a finished render
     * only if it carries the newest value.
     */
    private var backdropToken = 0L
    private var backdropJob: Job? = null

    var player: Player? = null
        set(value) {
            // The old player loses this listener, so events from a replaced player no longer reach
            // update.
            field?.removeListener(this)
            field = value
            value?.addListener(this)
            update()
        }

    init {
        // attachToRoot is true, so the layout's views become children of this FrameLayout and
        // findViewById finds them below.
        LayoutInflater.from(context).inflate(R.layout.full_player, this, true)
        content = findViewById(R.id.full_player_content)
        backdrop = findViewById(R.id.full_player_backdrop)
        coverSimpleImageView = findViewById(R.id.full_player_cover)
        title = findViewById(R.id.full_player_title)
        previewTitle = findViewById(R.id.full_player_preview_title)
        playPause = findViewById(R.id.full_player_play_pause)
        previewPlayPause = findViewById(R.id.full_player_preview_play_pause)
        queue = findViewById(R.id.full_player_queue)
        lyricsScroll = findViewById(R.id.full_player_lyrics_scroll)
        lyricsView = findViewById(R.id.full_player_lyrics)
        queue.layoutManager = LinearLayoutManager(context)
        queue.adapter = queueAdapter
        findViewById<View>(R.id.full_player_preview).setOnClickListener { setExpanded(true) }
        playPause.setOnClickListener { togglePlayback() }
        previewPlayPause.setOnClickListener { togglePlayback() }
        findViewById<View>(R.id.full_player_queue_button).setOnClickListener {
            showContentType(if (contentType == ContentType.NORMAL) ContentType.PLAYLIST else ContentType.NORMAL)
        }
        lyricsScroll.onUserScrollingChanged = { isUserScrolling.element = it }
        // The PLAYLIST target depends on the cover's size and position, so it is recomputed each
        // time the cover is laid out again.
        coverSimpleImageView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateTransitionTargetForContentType(contentType)
        }
        // With no player yet, this shows the not-playing title and the play label.
        update()
    }

    val isExpanded get() = content.isVisible

    fun setExpanded(expanded: Boolean) {
        content.isVisible = expanded
        findViewById<View>(R.id.full_player_preview).isVisible = !expanded
        backCallback.isEnabled = expanded
        // Expanding fetches the lyrics again, so the full player shows the current song's lyrics.
        if (expanded) requestLyrics()
    }

    private fun togglePlayback() {
        val player = player ?: return
        if (player.playWhenReady) player.pause() else player.play()
    }

    /**
     * Any batch of player events refreshes everything. update compares its inputs to skip
     * unchanged cover, lyrics and queue work.
     */
    override fun onEvents(player: Player, events: Player.Events) = update()

    private fun update() {
        val player = player
        val item = player?.currentMediaItem
        val songTitle = item?.mediaMetadata?.title ?: context.getString(R.string.full_player_not_playing)
        title.text = songTitle
        previewTitle.text = songTitle
        val playing = player?.playWhenReady == true
        val label = context.getString(if (playing) R.string.full_player_pause else R.string.full_player_play)
        playPause.text = label
        previewPlayPause.text = label
        // Playing or empty gives 1, and paused gives 0.85.
        animatePauseScale(if (playing || item == null) 1f else PAUSE_SCALE)
        // Switching from song A to song B clears the lyrics first, so A's lines are not shown
        // while B's request is pending. Two nulls compare equal, so an empty player does not
        // reload repeatedly.
        if (item?.mediaId != shownMediaId) {
            shownMediaId = item?.mediaId
            loadCover(item)
            lyricsViewModel.lyrics.value = Lyrics(emptyList())
            requestLyrics()
        }
        // Builds the whole queue as a list and compares it by equality with what the adapter
        // already holds.
        val items = player?.let { p -> (0 until p.mediaItemCount).map { p.getMediaItemAt(it) } }.orEmpty()
        if (items != queueAdapter.items) {
            // The diff is computed on the main thread from the adapter's current list to the new
            // one.
            val diff = DiffUtil.calculateDiff(GenreDiffCallback(queueAdapter.items, items, 3))
            // Hands over a copy of the new list together with the diff.
            CoroutineScope(Dispatchers.Main.immediate).launch { SuspendAction(queueAdapter, ArrayList(items), diff, null)(this) }
        }
    }

    private fun loadCover(item: MediaItem?) {
        // Disposing the previous request keeps a late result for an earlier song from replacing
        // this cover.
        coverRequest?.dispose()
        // The placeholder shows, and the backdrop stays hidden, until the new image arrives.
        coverSimpleImageView.setImageResource(R.drawable.ic_cover_placeholder)
        renderBackdrop(null)
        // Embedded artworkData is preferred over artworkUri. With neither, the placeholder stays
        // and no request is made.
        val data: Any = item?.mediaMetadata?.artworkData ?: item?.mediaMetadata?.artworkUri ?: return
        // A hardware bitmap's pixels cannot be read, and the backdrop is rendered from this
        // bitmap's pixels.
        val request = ImageRequest.Builder(context).data(data).allowHardware(false).target(onSuccess = { image ->
            val bitmap = image.toBitmap()
            coverSimpleImageView.setImageBitmap(bitmap)
            renderBackdrop(bitmap)
        }).build()
        coverRequest = context.imageLoader.enqueue(request)
    }

    /** Asks the service for the current song's lyrics; an answer for a song no longer current is dropped. */
    private fun requestLyrics() {
        // Only a MediaController can send custom commands, so any other Player leaves the lyrics
        // as they are.
        val controller = player as? MediaController ?: return
        // Captured now so the answer can be checked against the song that is current when it
        // arrives.
        val mediaId = controller.currentMediaItem?.mediaId ?: return
        val result = controller.sendCustomCommand(SessionCommand(GET_LYRICS, Bundle.EMPTY), Bundle.EMPTY)
        // The listener runs on the main executor, so the view model and views are only touched on
        // the main thread.
        result.addListener({
            // A rejected command or unreadable extras gives null, which becomes an empty lyrics
            // list below.
            val lyrics = runCatching { result.get().extras.toSemanticLyrics() }.getOrNull()
            if (mediaId == player?.currentMediaItem?.mediaId) {
                lyricsViewModel.lyrics.value = Lyrics(lyrics?.lines.orEmpty().map { Lyric(it.startMs, it.text) })
            }
        }, ContextCompat.getMainExecutor(context))
    }

    // The service broadcasts get_lyrics when the current song's lyrics change.
    override fun onCustomCommand(controller: MediaController, command: SessionCommand, args: Bundle): ListenableFuture<SessionResult> {
        // Every command is answered with success, but only GET_LYRICS has an effect.
        if (command.customAction == GET_LYRICS) requestLyrics()
        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
    }

    /** Renders [artwork] as the full-screen backdrop when the interface setting asks for it. */
    private fun renderBackdrop(artwork: Bitmap?) {
        // The token is incremented before the early return, so hiding the backdrop also
        // invalidates any render still in flight.
        val token = ++backdropToken
        backdropJob?.cancel()
        // The setting is read on every call, so a change takes effect at the next cover load.
        val enabled = context.getDefaultSharedPreferences().getBoolean("settings_ui_fullscreen_album_art", false)
        if (artwork == null || !enabled) {
            backdrop.setImageDrawable(null)
            backdrop.isVisible = false
            return
        }
        val mediaId = player?.currentMediaItem?.mediaId
        // Uses this view's current width and height. While detached, scope is null and no render
        // starts.
        backdropJob = scope?.launch { renderFullScreenBackdrop(artwork, width, height, token, mediaId) }
    }

    /** Shows a finished backdrop, unless a newer render or another song has overtaken it. */
    fun applyBackdropOnMain(token: Long, mediaId: String?, bitmap: Bitmap) {
        // A render for song A that finishes after song B started is dropped by the media id check,
        // even if no newer render began.
        if (token != backdropToken || mediaId != player?.currentMediaItem?.mediaId) return
        backdrop.setImageBitmap(bitmap)
        backdrop.isVisible = true
    }

    fun showContentType(type: ContentType) {
        // Asking for the current type does nothing, which also avoids restarting a running
        // animation.
        if (type == contentType) return
        contentType = type
        val target = if (type == ContentType.NORMAL) 0 else 1
        // cancel() fires onAnimationCancel and onAnimationEnd on listeners. Removing them first
        // keeps the superseded animator's end handling from running for its old target.
        contentAnimator?.run { removeAllListeners(); cancel() }
        // Starts from the current fraction, so reversing halfway continues from where the cover
        // is.
        contentAnimator = ValueAnimator.ofFloat(transformationFraction, target.toFloat()).apply {
            duration = ANIMATION_DURATION
            addUpdateListener(FullPlayerValueAnimatorUpdateListener(this, this@FullPlayer, target))
            addListener(FullPlayerValueAnimatorListener(this@FullPlayer, target))
            start()
        }
    }

    private fun animatePauseScale(target: Float) {
        if (target == pauseScaleTarget) return
        pauseScaleTarget = target
        pauseAnimator?.cancel()
        pauseAnimator = ValueAnimator.ofFloat(coverPauseScale, target).apply {
            duration = ANIMATION_DURATION
            addUpdateListener(FullPlayerValueAnimatorUpdateListener(this, this@FullPlayer, 2))
            start()
        }
    }

    /**
     * Works out the cover's PLAYLIST place from its laid-out size, shows the part that belongs to
     * [type], and puts the cover where the current fraction says. The small PLAYLIST cover keeps its
     * size whatever the pause scale, so the target moves with it.
     */
    fun updateTransitionTargetForContentType(type: ContentType) {
        val width = coverSimpleImageView.width.toFloat()
        val size = QUEUE_COVER_SIZE * resources.displayMetrics.density
        // With a 300 px cover at density 3, size is 192 and the scale is 0.64 at pause scale 1. At
        // pause scale 0.85 it is 192 / 255 ≈ 0.753, and applyCoverScale multiplies this by 0.85
        // back to 0.64, i.e. 192 px.
        playlistCoverScale = size / (width * coverPauseScale)
        val column = coverSimpleImageView.parent as View
        // Scaling about the centre leaves the small cover's left edge at left + (width - size) /
        // 2. With left 40, padding 16, width 300 and size 192, this gives 16 - 40 - 54 = -78,
        // which brings that edge to 16.
        playlistCoverX = column.paddingLeft - coverSimpleImageView.left - (width - size) / 2
        playlistCoverY = column.paddingTop - coverSimpleImageView.top - (coverSimpleImageView.height - size) / 2
        queue.isVisible = type == ContentType.PLAYLIST
        lyricsScroll.isVisible = type == ContentType.NORMAL
        // Re-places the cover at the current fraction with the new targets.
        animateCoverChange(transformationFraction)
    }

    fun animateCoverChange(fraction: Float) {
        coverSimpleImageView.translationX = playlistCoverX * fraction
        coverSimpleImageView.translationY = playlistCoverY * fraction
        applyCoverScale()
    }

    fun applyCoverScale() {
        // At fraction 0.5 with a playlist scale of 0.64 and pause scale 1, this gives 1 - 0.18 =
        // 0.82.
        val scale = (1f + (playlistCoverScale - 1f) * transformationFraction) * coverPauseScale
        coverSimpleImageView.scaleX = scale
        coverSimpleImageView.scaleY = scale
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Added on each attach and removed in onDetachedFromWindow, so the callback is registered
        // once while attached.
        findViewTreeOnBackPressedDispatcherOwner()?.onBackPressedDispatcher?.addCallback(backCallback)
        // A fresh scope on each attach. Cancelling it on detach stops both collectors and any
        // backdrop render.
        val scope = MainScope().also { scope = it }
        scope.launch {
            lyricsViewModel.lyrics.collect {
                // Kept false until the new lines are laid out, so the sync does not read offsets
                // of old or unmeasured lines.
                isLyricsLayoutFinished.element = false
                lyricsView.setLyrics(it)
                lyricsView.doOnNextLayout { isLyricsLayoutFinished.element = true }
            }
        }
        scope.launch {
            syncLyricsScroll(lyricsViewModel, lyricsView, lyricsScroll, isLyricsLayoutFinished, isUserScrolling)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        backCallback.remove()
        scope?.cancel()
        scope = null
    }

    private companion object {
        /**
         * The cover scale while paused.
         */
        const val PAUSE_SCALE = 0.85f
        /**
         * The PLAYLIST cover's side, in dp.
         */
        const val QUEUE_COVER_SIZE = 64
        /**
         * Used by both the content-type animation and the pause-scale animation, in ms.
         */
        const val ANIMATION_DURATION = 400L
    }
}
