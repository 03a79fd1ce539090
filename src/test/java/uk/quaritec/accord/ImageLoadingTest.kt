/*
 * Exercises the app's Coil image loader under Robolectric with native graphics. It covers
 * in-memory bitmaps, PNG bytes, byte buffers, vector drawables and assets, and the album-cover
 * URIs that prefer a cover file beside the song over the media store's art. It also checks the
 * disk cache's directory and size bound, the playback service's bitmap loader and its
 * cancellation, and ImageFetchHelpers and ImageFetchResult. Requests are enqueued and settle pumps
 * the main looper until they finish. tearDown resets the singleton loader and destroys the
 * service, so each test starts fresh.
 */
package uk.quaritec.accord

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.asImage
import coil3.decode.DataSource
import coil3.disk.DiskCache
import coil3.disk.BundledFactory
import coil3.fetch.ImageFetchHelpers
import coil3.fetch.ImageFetchResult
import coil3.imageLoader
import coil3.request.Disposable
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.toBitmap
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ForkJoinPool
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs
import standin.MediaStoreStandIn
import uk.quaritec.accord.preview.R
import uk.quaritec.libphonograph.LibraryReader

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageLoadingTest {
    /**
     * Each test gets fresh folders that are deleted afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication() as Accord

    @After
    fun tearDown() {
        SingletonImageLoader.reset()
        destroyPlaybackService()
    }

    /**
     * Encodes a solid-colour bitmap, 8×8 by default, as PNG bytes.
     */
    private fun png(color: Int, width: Int = 8, height: Int = 8): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** Runs the main looper until [done], as the app's main thread would. */
    private fun settle(done: () -> Boolean) {
        // The deadline is ten seconds of wall-clock time. idle runs the posted main-thread work,
        // and the short sleep lets background decoding threads make progress between passes.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Uses enqueue rather than execute, so completion depends on the main looper being pumped as
     * in the app. An ErrorResult is rethrown so the test fails with the loader's own cause. size
     * sets the target in pixels.
     */
    private fun load(data: Any?, size: Int = 48): SuccessResult {
        val job = app.imageLoader.enqueue(ImageRequest.Builder(app).data(data).size(size).build()).job
        settle { job.isCompleted }
        val result = runBlocking { job.await() }
        (result as? ErrorResult)?.let { throw it.throwable }
        return result as SuccessResult
    }

    /**
     * Samples the centre pixel, away from any edge effects of scaling.
     */
    private fun SuccessResult.pixel() = image.toBitmap().let { it.getPixel(it.width / 2, it.height / 2) }

    /**
     * The same URI shape LibraryReader gives songs: the album id as authority and the song's path
     * as path.
     */
    private fun coverUri(albumId: Long, songPath: String) =
        Uri.Builder().scheme(LibraryReader.COVER_SCHEME).authority(albumId.toString()).path(songPath).build()

    /** The media store's album id of the sample album that has a cover file. */
    private fun nightDriveAlbumId(): Long {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        val song = File("stubs/music/Night Drive/01 Neon Lights.wav").absolutePath
        return app.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf("album_id"), "_data = ?", arrayOf(song), null)!!
            .use { it.moveToFirst(); it.getLong(0) }
    }

    @Test
    fun imagesLoadThroughTheAppsFetchers() {
        val bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        load(bitmap).let { assertEquals(DataSource.MEMORY, it.dataSource); assertEquals(Color.RED, it.pixel()) }
        load(png(Color.GREEN)).let { assertEquals(DataSource.MEMORY, it.dataSource); assertEquals(Color.GREEN, it.pixel()) }
        val buffer = ByteBuffer.wrap(png(Color.BLUE))
        assertEquals(Color.BLUE, load(buffer).pixel())
        // The loader reads the bytes without moving the caller's buffer position.
        assertEquals("the caller's buffer is not consumed", 0, buffer.position())
        // A 24dp vector is drawn at the requested size.
        val vector = load(ContextCompat.getDrawable(app, R.drawable.ic_square), 96)
        assertEquals(96, vector.image.width)
        assertEquals(96, vector.image.height)
        // Drawn at 96 px rather than its intrinsic size, so the result counts as sampled.
        assertTrue(vector.isSampled)
        assertEquals(Color.BLACK, vector.pixel())
        val asset = load("file:///android_asset/images/android-logo-mask.png")
        assertEquals(DataSource.DISK, asset.dataSource)
        assertTrue(asset.image.width > 0)
    }

    @Test
    fun albumCoverComesFromBesideTheSongElseFromTheMediaStore() {
        // a.wav is never created; only a cover.png in the song path's folder decides the first
        // case.
        val albumId = nightDriveAlbumId()
        val beside = tmp.newFolder("beside the song")
        File(beside, "cover.png").writeBytes(png(Color.GREEN))
        assertEquals(Color.GREEN, load(coverUri(albumId, File(beside, "a.wav").path)).pixel())
        val storeArt = BitmapFactory.decodeFile("stubs/music/Night Drive/cover.png").let { it.getPixel(it.width / 2, it.height / 2) }
        // With no cover beside the song, the image is the store's art for that album id, which
        // matches the sample album's cover file and comes from disk.
        val noCover = load(coverUri(albumId, File(tmp.newFolder("bare"), "a.wav").path))
        assertEquals(DataSource.DISK, noCover.dataSource)
        assertEquals(storeArt, noCover.pixel())
    }

    @Test
    fun diskCacheLivesInItsDirectoryWithinItsBound() {
        val directory = FileSystem.SYSTEM_TEMPORARY_DIRECTORY / "coil3_disk_cache"
        val cache = app.imageLoader.diskCache!!
        assertEquals(directory, cache.directory)
        // Robolectric's volume reports no blocks, so the bound is the 10 MB floor.
        assertEquals(10L shl 20, cache.maxSize)
        // ShadowStatFs reports 4096-byte blocks. 1,000,000 blocks make 4,096,000,000 bytes, and 2%
        // of that is 81,920,000, which lies between the 10 MB floor and the 250 MB cap.
        ShadowStatFs.registerStats(directory.toFile(), 1_000_000, 0, 0)
        assertEquals((0.02 * 1_000_000 * 4096).toLong(), (BundledFactory(0)() as DiskCache).maxSize)
        // Int.MAX_VALUE blocks give about 8.8 TB, whose 2% is far above the cap, so the bound
        // clamps to 250 MB.
        ShadowStatFs.registerStats(directory.toFile(), Int.MAX_VALUE, 0, 0)
        assertEquals(250L shl 20, (BundledFactory(0)() as DiskCache).maxSize)
        // An entry is written and committed, and its snapshot's data file must sit directly inside
        // the cache directory.
        val editor = cache.openEditor("entry")!!
        cache.fileSystem.write(editor.data) { writeUtf8("bytes") }
        editor.commit()
        cache.openSnapshot("entry")!!.use { assertEquals(directory, it.data.parent) }
    }

    @Test
    fun serviceArtworkLoadsThroughAttachCompleter() {
        val artwork = bindPlaybackService().mediaSession!!.bitmapLoader
        // A 1024×512 PNG comes back at 512×256, halved with its aspect ratio kept.
        val fromBytes = artwork.decodeBitmap(png(Color.RED, 1024, 512))
        settle { fromBytes.isDone }
        fromBytes.get().let { assertEquals(512, it.width); assertEquals(256, it.height); assertEquals(Color.RED, it.getPixel(0, 0)) }
        // The folder has no cover file, so this load falls back to the store's album art.
        val fromUri = artwork.loadBitmap(coverUri(nightDriveAlbumId(), File(tmp.newFolder(), "a.wav").path))
        settle { fromUri.isDone }
        assertTrue(fromUri.get().width > 0)

        // Cancelling the session's future disposes the load, held here before it runs.
        val loads = ArrayList<Disposable>()
        // The dispatcher's executor drops every task, so each enqueued load stays pending until
        // cancelled. The delegating loader records every enqueue, and single() also checks that
        // cancelling made exactly one load. tearDown's reset undoes setUnsafe.
        val loader = app.newImageLoader(app).newBuilder().coroutineContext(Executor {}.asCoroutineDispatcher()).build()
        SingletonImageLoader.setUnsafe(object : ImageLoader by loader {
            override fun enqueue(request: ImageRequest) = loader.enqueue(request).also { loads += it }
        })
        artwork.decodeBitmap(png(Color.RED)).cancel(true)
        settle { loads.single().job.isCancelled }
    }

    @Test
    fun fetchHelpersApplyStatesCloseAndNameTheirCodes() {
        val container = FrameLayout(app)
        val view = View(app)
        // The assertions pin the state codes: 2 adds the view to the container and shows it, 3
        // makes it GONE, 4 INVISIBLE, and 1 removes it from its parent.
        ImageFetchHelpers._applyState(2, view, container)
        assertSame(container, view.parent)
        assertEquals(View.VISIBLE, view.visibility)
        ImageFetchHelpers._applyState(3, view, container)
        assertEquals(View.GONE, view.visibility)
        ImageFetchHelpers._applyState(4, view, container)
        assertEquals(View.INVISIBLE, view.visibility)
        ImageFetchHelpers._applyState(1, view, container)
        assertNull(view.parent)

        var closed = false
        // closeQuietly closes an AutoCloseable and shuts an executor down, waiting until it has
        // terminated. It leaves the common pool running. Anything else raises ClassCastException.
        ImageFetchHelpers.closeQuietly(AutoCloseable { closed = true })
        assertTrue(closed)
        val executor = Executors.newSingleThreadExecutor()
        ImageFetchHelpers.closeQuietly(executor)
        assertTrue(executor.isTerminated)
        ImageFetchHelpers.closeQuietly(ForkJoinPool.commonPool())
        assertFalse(ForkJoinPool.commonPool().isShutdown)
        assertThrows(ClassCastException::class.java) { ImageFetchHelpers.closeQuietly(Any()) }
        // throwIfNotNull returns on null and raises ClassCastException for a non-Throwable.
        assertThrows(ClassCastException::class.java) { ImageFetchHelpers.throwIfNotNull(Any()) }
        ImageFetchHelpers.throwIfNotNull(null)

        assertEquals("BASELINE", ImageFetchHelpers.name(6))
        // An out-of-range code throws NullPointerException rather than returning a name.
        assertThrows(NullPointerException::class.java) { ImageFetchHelpers.name(10) }
        assertEquals("ADDING", ImageFetchHelpers.stringOfChangeType(2))
        assertEquals("INVISIBLE", ImageFetchHelpers.stringOfFinalState(4))
        // Code 5 has no final state, so its text is "null".
        assertEquals("null", ImageFetchHelpers.stringOfFinalState(5))
        assertEquals("EOF", ImageFetchHelpers.stringOfTokenType(7))
    }

    @Test
    fun fetchResultsAreEqualByTheirFields() {
        val image = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).asImage()
        val result = ImageFetchResult(image, true, DataSource.DISK)
        assertEquals(result, ImageFetchResult(image, true, DataSource.DISK))
        assertEquals(result.hashCode(), ImageFetchResult(image, true, DataSource.DISK).hashCode())
        // The hash folds image, the boolean and the data source in that order with factor 31.
        // Equality likewise needs all three fields to match.
        assertEquals((31 * image.hashCode() + true.hashCode()) * 31 + DataSource.DISK.hashCode(), result.hashCode())
        assertNotEquals(result, ImageFetchResult(image, false, DataSource.DISK))
        assertNotEquals(result, ImageFetchResult(image, true, DataSource.MEMORY))
    }
}
