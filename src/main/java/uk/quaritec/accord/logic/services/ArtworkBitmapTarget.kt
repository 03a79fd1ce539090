package uk.quaritec.accord.logic.services

import android.graphics.Bitmap
import androidx.concurrent.futures.CallbackToFutureAdapter
import coil3.Image
import coil3.target.Target
import coil3.toBitmap

/** The coil target of the session's artwork loads: it completes the session's bitmap future. */
class ArtworkBitmapTarget(private val completer: CallbackToFutureAdapter.Completer<*>) : Target {
    /**
     * The cast holds only when the completer belongs to a Bitmap future.
     */
    override fun onSuccess(result: Image) {
        @Suppress("UNCHECKED_CAST")
        (completer as CallbackToFutureAdapter.Completer<Bitmap>).set(result.toBitmap())
    }

    /**
     * Coil's error image is ignored, and the future fails instead.
     */
    override fun onError(error: Image?) {
        completer.setException(Exception("coil failed to load image"))
    }
}
