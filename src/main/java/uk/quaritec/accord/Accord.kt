/*
 * Starts the app: onCreate gives the catalogue client its settings and the stored session before
 * anything else uses it. The class also serves as coil's factory for the singleton image loader.
 * That loader gets a disk cache, a network fetcher, and fetchers for byte arrays, byte buffers,
 * drawables and cover Uris.
 */
package uk.quaritec.accord

import android.app.Application
import android.graphics.drawable.Drawable
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.disk.DiskCache
import coil3.disk.BundledFactory
import coil3.fetch.BitmapFetcher
import coil3.fetch.Fetcher
import coil3.network.CacheStrategy
import coil3.network.NetworkClient
import coil3.network.NetworkFetcher
import java.nio.ByteBuffer
import uk.dalletec.innertube.YouTube
import uk.dalletec.innertube.utils.parseCookieString
import uk.quaritec.accord.logic.credits.SpotifyCreditsClient
import uk.quaritec.accord.ui.fragments.getDefaultSharedPreferences
import uk.quaritec.libphonograph.LibraryReader
import uk.quaritec.libphonograph.read

class Accord : Application(), SingletonImageLoader.Factory {
    /**
     * Built on first access and then kept for the application object's lifetime.
     */
    val reader by lazy { LibraryReader(this) }

    override fun onCreate() {
        super.onCreate()
        // The first touch of YouTube runs its init, so the shared HTTP client is installed here as
        // well; from then on the base address comes from these settings.
        YouTube.innerTube.settings = getDefaultSharedPreferences()
        // The sign-in the login page stored lasts across starts.
        val auth = read(this)
        YouTube.cookie = auth.cookie
        // With no stored cookie, the map is empty.
        YouTube.cookieMap = auth.cookie?.let(::parseCookieString).orEmpty()
        YouTube.visitorData = auth.visitorData
        YouTube.dataSyncId = auth.dataSyncId
        SpotifyCreditsClient.settings = getDefaultSharedPreferences()
    }

    // The app's image loader: the app's fetchers come before coil's own, the album-cover one for the library's cover Uris.
    override fun newImageLoader(context: PlatformContext): ImageLoader = ImageLoader.Builder(context)
        .diskCache { BundledFactory(0)() as DiskCache }
        .components {
            add(NetworkFetcher.Factory({ BundledFactory(3)() as NetworkClient }, { BundledFactory(2)() as CacheStrategy }))
            add(Fetcher.Factory<ByteArray> { data, options, _ -> BitmapFetcher(data, options, 1) })
            add(Fetcher.Factory<ByteBuffer> { data, options, _ -> BitmapFetcher(data, options, 2) })
            add(Fetcher.Factory<Drawable> { data, options, _ -> BitmapFetcher(data, options, 3) })
            // Returning null for any other scheme leaves those Uris to the next fetcher that
            // accepts them.
            add(Fetcher.Factory<Uri> { data, options, _ ->
                if (data.scheme == LibraryReader.COVER_SCHEME) BitmapFetcher(data, options, 4) else null
            })
        }
        .build()
}
