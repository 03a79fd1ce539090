/*
 * Turns an in-memory value, or a Uri for album art, into a coil fetch result; the classId chosen
 * at construction says what kind of value data holds. Bitmaps and non-vector drawables come back
 * as ready images. Byte arrays and byte buffers come back as sources for a decoder. Vector
 * drawables are rasterized at the requested size by the private helper below. A Uri is read either
 * from a cover file found from its path or through the content resolver. data is cast in each
 * case, so a classId that does not match its data throws ClassCastException.
 */
package coil3.fetch

import android.content.ContentResolver
import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.VectorDrawable
import android.webkit.MimeTypeMap
import androidx.core.graphics.drawable.toBitmap
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import coil3.Uri
import coil3.asImage
import coil3.decode.ByteBufferMetadata
import coil3.decode.ContentMetadata
import coil3.decode.DataSource
import coil3.decode.DecodeUtils
import coil3.decode.ImageSource
import coil3.request.Options
import coil3.request.bitmapConfig
import coil3.size.Scale
import coil3.size.Size
import coil3.size.pxOrElse
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.roundToInt
import okio.Buffer
import okio.Path.Companion.toOkioPath
import okio.buffer
import okio.source
import uk.dalletec.innertube.models.findBestCover
import uk.quaritec.libphonograph.Constants

class BitmapFetcher(val data: Any, val options: Options, val classId: Int) : Fetcher {
  // The constructor coil's own BitmapFetcher.Factory calls.
  constructor(data: Bitmap, options: Options) : this(data, options, 0)

  override suspend fun fetch(): FetchResult? {
    return when(classId) {
      0 -> {
        // isSampled is false, so the bitmap is reported at its own size, untouched.
        return ImageFetchResult(
              BitmapDrawable(options.context.resources, data as Bitmap).asImage(),
              false,
              DataSource.MEMORY,
            )
      }
      1 -> {
        // The array's bytes are copied into a new Buffer, and mimeType is null, so no format hint
        // is passed on.
        return SourceFetchResult(
              source = ImageSource(
                source = Buffer().write(data as ByteArray),
                fileSystem = options.fileSystem,
              ),
              mimeType = null,
              dataSource = DataSource.MEMORY,
            )
      }
      2 -> {
        return SourceFetchResult(
              source = ImageSource(
                source = Buffer().apply { write((data as ByteBuffer).duplicate()) },
                fileSystem = options.fileSystem,
                metadata = ByteBufferMetadata(data as ByteBuffer),
              ),
              mimeType = null,
              dataSource = DataSource.MEMORY,
            )
      }
      3 -> {
        // Only vector drawables are drawn into a new Bitmap; all other drawables are wrapped as
        // they are.
        val isVector = data is VectorDrawable || data is VectorDrawableCompat
        val image = if (isVector) {
              val bitmap = (data as Drawable).convertToBitmap(
                config = options.bitmapConfig,
                size = options.size,
                scale = options.scale,
              )
              BitmapDrawable(options.context.resources, bitmap).asImage()
            } else {
              (data as Drawable).asImage()
            }
        return ImageFetchResult(
              image,
              isVector, // Vector images are sampled during the conversion to a Bitmap.
              DataSource.MEMORY,
            )
      }
      else -> {
        // A Uri without a path throws NullPointerException here.
        val path = (data as Uri).path!!
                  val albumArt = File(path).findBestCover()
                  // When findBestCover returns a file, it is read straight from disk. Its MIME
                  // type is looked up from the extension and is null for an unknown one.
                  if (albumArt != null) {
                    albumArt.toOkioPath()
                      .let { SourceFetchResult(ImageSource(it, options.fileSystem, null, null), MimeTypeMap.getSingleton().getMimeTypeFromExtension(albumArt.extension), DataSource.DISK) }
              }
                  else {
                    // Otherwise the Uri's authority is parsed as the id appended to
                    // Constants.baseAlbumCoverUri. A missing authority throws
                    // NullPointerException, and a non-numeric one throws NumberFormatException.
                    val fileUri = ContentUris.withAppendedId(
                      Constants.baseAlbumCoverUri,
                      data.authority!!.toLong()
                    )
                    val contentResolver: ContentResolver = options.context.contentResolver
                    var afd = contentResolver.openAssetFileDescriptor(fileUri, "r")
                    // openAssetFileDescriptor may return null; this turns that into an
                    // IllegalArgumentException naming the Uri.
                    requireNotNull(afd) { "Unable to open '$fileUri'." }
                    // The descriptor is kept in ContentMetadata alongside the stream built from
                    // it.
                    SourceFetchResult(
                      source = ImageSource(
                        source = afd.createInputStream().source().buffer(),
                        fileSystem = options.fileSystem,
                        metadata = ContentMetadata(data, afd),
                      ),
                      mimeType = contentResolver.getType(fileUri),
                      dataSource = DataSource.DISK,
                    )
              }
      }
    }
  }
}

// Draws the drawable at the requested size, keeping its aspect ratio; coil's own conversion is internal.
private fun Drawable.convertToBitmap(config: Bitmap.Config, size: Size, scale: Scale): Bitmap {
  // A drawable with no intrinsic size reports a non-positive value, so 512 pixels stands in for
  // each missing side.
  val srcWidth = intrinsicWidth.takeIf { it > 0 } ?: 512
  val srcHeight = intrinsicHeight.takeIf { it > 0 } ?: 512
  // An undefined target side falls back to the source side, giving a ratio of 1 there. For a 24x24
  // vector asked for 96x48, FIT takes the smaller ratio, 2, giving 48x48, and FILL takes the
  // larger, 4, giving 96x96.
  val multiplier = DecodeUtils.computeSizeMultiplier(
    srcWidth, srcHeight, size.width.pxOrElse { srcWidth }, size.height.pxOrElse { srcHeight }, scale,
  )
  // A hardware bitmap can't be drawn into with a Canvas, so that config is swapped for ARGB_8888.
  val software = if (config == Bitmap.Config.HARDWARE) Bitmap.Config.ARGB_8888 else config
  return toBitmap((multiplier * srcWidth).roundToInt(), (multiplier * srcHeight).roundToInt(), software)
}
