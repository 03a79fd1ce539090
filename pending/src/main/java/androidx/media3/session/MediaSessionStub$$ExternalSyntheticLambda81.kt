package androidx.media3.session

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.Util
import androidx.media3.common.util.`Util$$ExternalSyntheticLambda1`
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.allowHardwareKey
import coil3.fetch.`ImageFetchResult$$ExternalSyntheticOutline0`
import com.google.common.collect.ImmutableList
import com.google.common.collect.RegularImmutableList
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.io.IOException
import okhttp3.internal.publicsuffix.AssetPublicSuffixList
import org.jsoup.parser.TokenData
import uk.quaritec.accord.logic.ExtensionsKtLambda1
import uk.quaritec.accord.logic.services.PlaybackService
import uk.quaritec.accord.logic.services.PlaybackServiceOnCreate4Lambda3
import uk.quaritec.accord.logic.services.PlaybackServiceOnCreate4LoadBitmapTarget1

/**
 * Holds three untyped fields whose meaning depends on classId; each interface method casts them to
 * the types its branch expects, so a wrong classId or field order fails with ClassCastException.
 */
public class `MediaSessionStub$$ExternalSyntheticLambda81` : ListenerSet.Event<Any>, DefaultTrackSelector.TrackInfo.Factory<DefaultTrackSelector.TextTrackInfo>, MediaSessionImpl.RemoteControllerTask, MediaSessionLegacyStub.SessionTask, AsyncFunction<Any, Any> {
    val classId: Int
    val first: Any?
    val second: Any?
    val third: Any?

    public constructor(first: Any?, second: Any?, third: Any?, i: Int) {
        this.classId = i
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Drops the load info and the Boolean, keeping time, load data and error under classId 1.
     */
    constructor(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, iOException: IOException, z: Boolean) : this(eventTime, mediaLoadData, iOException, 1)

    /**
     * classId 0 treats the input as items with a start position; any other classId treats it as a
     * plain item list.
     */
    override fun apply(obj: Any): ListenableFuture<Any> {
        return when {
            this.classId == 0 -> {
                val impl = first as MediaLibrarySessionImpl
                val info = second as MediaSession.ControllerInfo
                val sessionTask = third as `MediaSessionStub$$ExternalSyntheticLambda8`
                val position = obj as MediaSession.MediaItemsWithStartPosition
                val applicationHandler = impl.applicationHandler
                val playerTask = `Util$$ExternalSyntheticLambda1`(impl, sessionTask, position, 17)
                val controllerTask = ExtensionsKtLambda1(impl, info, playerTask)
                // The future completes with this success result once the controller task has run
                // on the application handler.
                val result = SessionResult(0)
                val future = SettableFuture.create<Any>()
                // postOrRun runs at once when already on the handler's thread and posts otherwise,
                // so the future may already be done on return.
                Util.postOrRun(applicationHandler, `Util$$ExternalSyntheticLambda1`(future, controllerTask, result))
                future
            }
            else -> {
                val impl = first as MediaLibrarySessionImpl
                val info = second as MediaSession.ControllerInfo
                val task = third as MediaSessionStub.MediaItemPlayerTask
                val list = obj as List<*>
                val applicationHandler = impl.applicationHandler
                val playerTask = `MediaSessionStub$$ExternalSyntheticLambda3`(impl, task, info, list, 10)
                val controllerTask = ExtensionsKtLambda1(impl, info, playerTask)
                val result = SessionResult(0)
                val future = SettableFuture.create<Any>()
                Util.postOrRun(applicationHandler, `Util$$ExternalSyntheticLambda1`(future, controllerTask, result))
                future
            }
        }
    }

    /**
     * classId 8 loads from a byte array; any other classId loads from a Uri, which may be null.
     */
    public fun attachCompleter(completer: CallbackToFutureAdapter.Completer<*>): String {
        val context: Context = first as PlaybackService
        return when {
            classId == 8 -> {
                val bytes = second as ByteArray
                val data = third as TokenData
                val loader = SingletonImageLoader.get(context)
                val request = ImageRequest.Builder(context)
                request.data = bytes
                // The cache key is the array's hash code, so two arrays with equal hashes share a
                // memory cache entry.
                request.memoryCacheKey = bytes.hashCode().toString()
                // Width and height both use the same limit, giving a square bound.
                request.size(data.getLimit(), data.getLimit())
                val extras = request.extras
                // Hardware bitmaps are turned off for this request.
                extras.data.put(allowHardwareKey, false)
                request.target = PlaybackServiceOnCreate4LoadBitmapTarget1(completer, completer, 1)
                val disposable = loader.enqueue(request.build())
                val cancelTask = PlaybackServiceOnCreate4Lambda3(disposable, 0)
                val mainExecutor = context.mainExecutor
                val cancellationFuture = completer.cancellationFuture
                // Cancelling the completer's future disposes the in-flight load; no listener is
                // added when there is no cancellation future.
                if (cancellationFuture != null) {
                    cancellationFuture.addListener(cancelTask, mainExecutor)
                }
                // The returned string only labels the completer for debugging.
                `ImageFetchResult$$ExternalSyntheticOutline0`.m("coil load for ", bytes.hashCode())
            }
            else -> {
                val uri = second as Uri?
                val data = third as TokenData
                val loader = SingletonImageLoader.get(context)
                val request = ImageRequest.Builder(context)
                request.data = uri
                request.size(data.getLimit(), data.getLimit())
                val extras = request.extras
                extras.data.put(allowHardwareKey, false)
                request.target = PlaybackServiceOnCreate4LoadBitmapTarget1(completer, completer, 0)
                val disposable = loader.enqueue(request.build())
                val cancelTask = PlaybackServiceOnCreate4Lambda3(disposable, 1)
                val mainExecutor = context.mainExecutor
                val cancellationFuture = completer.cancellationFuture
                if (cancellationFuture != null) {
                    cancellationFuture.addListener(cancelTask, mainExecutor)
                }
                "coil load for " + uri
            }
        }
    }

    public override fun create(i: Int, trackGroup: TrackGroup, iArr: IntArray): RegularImmutableList<*> {
        val parameters = first as DefaultTrackSelector.Parameters
        val str: String? = second as String?
        val str2: String? = third as String?
        val b = ImmutableList.builder<DefaultTrackSelector.TextTrackInfo>()
        // One text-track entry per track, with support flags taken from iArr at the same index;
        // iArr must be at least trackGroup.length long.
        for (i2 in 0 until trackGroup.length) {
            b.add(DefaultTrackSelector.TextTrackInfo(i, trackGroup, i2, parameters, iArr[i2], str, str2))
        }
        return b.build()
    }

    public override fun invoke(obj: Any) {
        when {
            classId == 1 -> {
                val eventTime = first as AnalyticsListener.EventTime
                val mediaLoadData = second as MediaLoadData
                val error = third as IOException
                (obj as AnalyticsListener).onLoadError(eventTime, mediaLoadData, error)
            }
            classId == 2 -> {
                val eventTime = first as AnalyticsListener.EventTime
                val loadEventInfo = second as LoadEventInfo
                val mediaLoadData = third as MediaLoadData
                (obj as AnalyticsListener).onLoadCanceled(eventTime, loadEventInfo, mediaLoadData)
            }
            else -> {
                // The default branch expects PlayerInfo values inside listRead of both old and new
                // holders.
                val oldInfo = first as AssetPublicSuffixList
                val newInfo = second as AssetPublicSuffixList
                val reason = third as Int
                (obj as Player.Listener).onPositionDiscontinuity(
                    (oldInfo.listRead as PlayerInfo).sessionPositionInfo.positionInfo,
                    (newInfo.listRead as PlayerInfo).sessionPositionInfo.positionInfo,
                    reason
                )
            }
        }
    }

    @Throws(RemoteException::class)
    public override fun run(controllerCb: MediaSession.ControllerCb, i: Int) {
        val mediaLibrarySessionImpl: MediaLibrarySessionImpl = first as MediaLibrarySessionImpl
        val str: String? = second as String?
        val libraryParams: MediaLibraryService.LibraryParams? = third as MediaLibraryService.LibraryParams?
        val collection: Collection<*>? = mediaLibrarySessionImpl.controllerToSubscribedParentIds.asMap().get(controllerCb)
        // Only controllers subscribed to this parent id are told its children changed;
        // unsubscribed or unknown controllers are skipped.
        if (collection != null && collection.contains(str)) {
            controllerCb.onChildrenChanged(i, str, libraryParams)
        }
    }

    public override fun run(controllerInfo: MediaSession.ControllerInfo) {
        val stub = first as MediaSessionLegacyStub
        stub.sessionImpl.onCustomCommandOnHandler(controllerInfo, second as SessionCommand, third as Bundle?)
    }

}
