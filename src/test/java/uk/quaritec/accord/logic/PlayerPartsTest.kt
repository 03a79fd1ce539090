/*
 * Tests three player parts on their own: parcel round trips of AudioTrackInfo and SpeakerEntity,
 * how JavaScript error text becomes a po-token exception, and how LifecycleCallbackListImpl drops
 * callbacks. The callback test gives each callback its own lifecycle owner and then removes the
 * callbacks in three ways: a dispatch that marks a disposable as disposed, a lifecycle reaching
 * DESTROYED, and a direct onDestroy call.
 */
package uk.quaritec.accord.logic

import android.os.Parcel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.quaritec.accord.logic.player.AudioTrackInfo
import uk.quaritec.accord.logic.player.SpeakerEntity
import uk.quaritec.accord.logic.player.potoken.BadWebViewException
import uk.quaritec.accord.logic.player.potoken.PoTokenException
import uk.quaritec.accord.logic.player.potoken.PoTokenExceptionKt.buildExceptionForJsError
import uk.quaritec.accord.logic.utils.LifecycleCallbackListImpl
import uk.quaritec.accord.logic.utils.CallbackLifecycleObserver
import uk.quaritec.accord.logic.utils.DisposableImpl

@RunWith(RobolectricTestRunner::class)
class PlayerPartsTest {
    private fun <T> roundTrip(write: (Parcel) -> Unit, read: (Parcel) -> T): T {
        val parcel = Parcel.obtain()
        write(parcel)
        // Writing leaves the position at the end; rewinding to 0 lets read start from the first
        // value written.
        parcel.setDataPosition(0)
        return read(parcel).also { parcel.recycle() }
    }

    @Test
    fun parcelablesRoundTrip() {
        val info = AudioTrackInfo(2, 44100, 12, true)
        assertEquals(info, roundTrip({ info.writeToParcel(it, 0) }, AudioTrackInfo.CREATOR::createFromParcel))
        assertEquals(
            SpeakerEntity.Voice2Background,
            roundTrip({ SpeakerEntity.Voice2Background.writeToParcel(it, 0) }, SpeakerEntity.CREATOR::createFromParcel),
        )
    }

    @Test
    fun jsErrorsAreClassified() {
        // The capitalised "Uncaught SyntaxError" message must give a BadWebViewException; the
        // lowercase one only has to give some PoTokenException.
        assertTrue(buildExceptionForJsError("Uncaught SyntaxError: x") is BadWebViewException)
        assertTrue(buildExceptionForJsError("syntaxerror") is PoTokenException)
    }

    private class Owner : LifecycleOwner {
        /**
         * createUnsafe skips the main-thread checks. Starting at RESUMED means observers added
         * later are brought up to that state.
         */
        val registry = LifecycleRegistry.createUnsafe(this).apply { currentState = Lifecycle.State.RESUMED }
        override val lifecycle: Lifecycle get() = registry
    }

    @Test
    fun callbackListDisposesEntries() {
        val list = LifecycleCallbackListImpl()
        val owners = List(3) { Owner() }
        val callbacks = owners.map { owner ->
            { _: Any?, _: Any?, _: Any? -> owner.hashCode() }.also {
                // Each callback is keyed by its own lambda object, so the key sets below compare
                // by identity.
                list.list[it] = CallbackLifecycleObserver(list, owner.registry, it)
            }
        }
        val seen = mutableListOf<Any?>()
        list.dispatch { disposable: Any?, callback: Any? ->
            seen += callback
            (disposable as DisposableImpl).disposed = callback === callbacks[0]
        }
        assertEquals(3, seen.size)
        assertEquals(setOf(callbacks[1], callbacks[2]), list.list.keys)

        // Moving owner 1 to DESTROYED, without touching the list, is enough to remove its
        // callback.
        owners[1].registry.currentState = Lifecycle.State.DESTROYED
        assertEquals(setOf(callbacks[2]), list.list.keys)

        list.onDestroy(owners[2])
        assertTrue(list.list.isEmpty())
        // onDestroy also unregisters the observer from the owner's lifecycle, leaving none behind.
        assertEquals(0, owners[2].registry.observerCount)
    }
}
