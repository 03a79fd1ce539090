/*
 * Bundles up to three untyped values with an integer classId and turns them into one of several
 * actions, depending on which method is called. As a ListenerSet event, invoke casts the values
 * for classId 1 (load error), 2 (load canceled) or any other id (position discontinuity) and calls
 * the matching listener method. attachCompleter treats first as a PlaybackService context and
 * starts a Coil image load, tying the future's cancellation to disposing that load. The classId
 * and the order of first, second and third must match what the chosen branch casts, or a
 * ClassCastException follows.
 */
package androidx.media3.session

import android.content.Context
import android.net.Uri
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.media3.common.Player
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import coil3.Extras
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.fetch.ImageFetchHelpers
import java.io.IOException
import uk.quaritec.accord.logic.services.PlaybackService
import uk.quaritec.accord.logic.services.ArtworkBitmapTarget
import uk.quaritec.accord.logic.services.ArtworkLoadDisposer

public class `MediaSessionStub$$ExternalSyntheticLambda81` : ListenerSet.Event<Any> {
    /**
     * Picks the branch in both methods: any value other than 1 or 2 takes the default branch in
     * invoke, and any value other than 8 does so in attachCompleter.
     */
    val classId: Int
    val first: Any?
    val second: Any?
    val third: Any?
    var loadEventInfo: LoadEventInfo? = null
    /**
     * Stays false unless the five-argument constructor sets it. Only the classId 1 branch reads
     * it, along with loadEventInfo, which that branch dereferences with !!, so classId 1 needs the
     * five-argument constructor.
     */
    var wasCanceled = false

    public constructor(first: Any?, second: Any?, third: Any?, classId: Int) {
        this.classId = classId
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * The load-error event under classId 1: time, load data and error, with the load info and the Boolean beside them.
     */
    constructor(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, error: IOException, wasCanceled: Boolean) : this(eventTime, mediaLoadData, error, 1) {
        this.loadEventInfo = loadEventInfo
        this.wasCanceled = wasCanceled
    }

    /**
     * Serves as the attach step of CallbackToFutureAdapter. The returned string labels the future
     * for debugging, and the completer is handed to an ArtworkBitmapTarget set as the request
     * target.
     */
    public fun attachCompleter(completer: CallbackToFutureAdapter.Completer<*>): String {
        // Cast before branching, so both branches require first to be a PlaybackService.
        val context: Context = first as PlaybackService
        return when {
            classId == 8 -> {
                val bytes = second as ByteArray
                val limit = third as Int
                val loader = SingletonImageLoader.get(context)
                val request = ImageRequest.Builder(context)
                request.data(bytes)
                request.memoryCacheKey(bytes.hashCode().toString())
                // Requests a square bound of limit by limit pixels; for example, third = 512 gives
                // 512 by 512.
                request.size(limit, limit)
                val extras = request.extras
                // Disables hardware bitmaps for this request.
                extras[Extras.Key.allowHardware] = false
                request.target(ArtworkBitmapTarget(completer))
                val disposable = loader.enqueue(request.build())
                val cancelTask = ArtworkLoadDisposer(disposable)
                val mainExecutor = context.mainExecutor
                // If the future is cancelled, ArtworkLoadDisposer runs on the main executor with
                // the disposable that enqueue returned.
                completer.addCancellationListener(cancelTask, mainExecutor)
                ImageFetchHelpers.concatStringInt("coil load for ", bytes.hashCode())
            }
            else -> {
                // A null Uri passes this cast and labels the future as "coil load for null".
                val uri = second as Uri?
                val limit = third as Int
                val loader = SingletonImageLoader.get(context)
                val request = ImageRequest.Builder(context)
                request.data(uri)
                request.size(limit, limit)
                val extras = request.extras
                extras[Extras.Key.allowHardware] = false
                request.target(ArtworkBitmapTarget(completer))
                val disposable = loader.enqueue(request.build())
                val cancelTask = ArtworkLoadDisposer(disposable)
                val mainExecutor = context.mainExecutor
                completer.addCancellationListener(cancelTask, mainExecutor)
                "coil load for " + uri
            }
        }
    }

    public override fun invoke(listener: Any) {
        when {
            classId == 1 -> {
                val eventTime = first as AnalyticsListener.EventTime
                val mediaLoadData = second as MediaLoadData
                val error = third as IOException
                (listener as AnalyticsListener).onLoadError(eventTime, loadEventInfo!!, mediaLoadData, error, wasCanceled)
            }
            classId == 2 -> {
                val eventTime = first as AnalyticsListener.EventTime
                // Unlike classId 1, this branch takes LoadEventInfo from second rather than from
                // the field, so its three values are time, info and load data.
                val loadEventInfo = second as LoadEventInfo
                val mediaLoadData = third as MediaLoadData
                (listener as AnalyticsListener).onLoadCanceled(eventTime, loadEventInfo, mediaLoadData)
            }
            else -> {
                // The default branch expects the old and new PlayerInfo.
                val oldInfo = first as PlayerInfo
                val newInfo = second as PlayerInfo
                // Both positions come from each PlayerInfo's sessionPositionInfo, and the Int
                // reason is passed through unchanged.
                val reason = third as Int
                (listener as Player.Listener).onPositionDiscontinuity(
                    oldInfo.sessionPositionInfo.positionInfo,
                    newInfo.sessionPositionInfo.positionInfo,
                    reason
                )
            }
        }
    }
}
