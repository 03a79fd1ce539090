/*
 * Provides bitmap and colour helpers for drawing a backdrop from album art: a size-keeping blur,
 * the average colour of a rectangle, HSV scaling, alpha replacement and a soft radial blob. The
 * Bitmap and Int helpers are member extensions, so callers need a FullScreenAlbumRenderer in
 * scope, for example inside with(renderer) { ... }. No helper keeps state between calls; each call
 * allocates its own bitmaps, arrays or Paint.
 */
package uk.quaritec.accord.ui.components.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import kotlin.math.max
import kotlin.math.roundToInt

/** The drawing helpers that [renderFullScreenBackdrop] works with. */
class FullScreenAlbumRenderer {

    /**
     * Blurs by shrinking, box-blurring the small copy and scaling it back: cheap enough for large
     * radii, and the result has the size of the input.
     */
    fun Bitmap.fastBlurKeepingSize(radius: Float): Bitmap {
        // For radius 20, factor is 5, so a 500 × 400 bitmap is blurred at 100 × 80. Below radius
        // 4, factor stays 1 and no shrinking happens.
        val factor = max(1f, radius / 4f)
        val w = (width / factor).roundToInt().coerceAtLeast(1)
        val h = (height / factor).roundToInt().coerceAtLeast(1)
        // The copy gives a mutable ARGB_8888 bitmap, which setPixels needs.
        val small = Bitmap.createScaledBitmap(this, w, h, true).copy(Bitmap.Config.ARGB_8888, true)
        val pixels = IntArray(w * h)
        small.getPixels(pixels, 0, w, 0, 0, w, h)
        // Each round blurs rows and then columns with radius 2. Two rounds bring the result closer
        // to a smooth, Gaussian-like falloff than one box would.
        repeat(2) {
            boxBlur(pixels, w, h, 1, w, 2)
            // For columns, a line is h pixels that are w apart in the array, and the next column
            // starts 1 further on.
            boxBlur(pixels, h, w, w, 1, 2)
        }
        small.setPixels(pixels, 0, w, 0, 0, w, h)
        return Bitmap.createScaledBitmap(small, width, height, true)
    }

    // One pass along lines of `length` pixels `step` apart; `lineStep` moves to the next line.
    private fun boxBlur(pixels: IntArray, length: Int, lines: Int, step: Int, lineStep: Int, r: Int) {
        val line = IntArray(length)
        for (l in 0 until lines) {
            // Each line is copied first, so sums read the unblurred values while the blurred ones
            // are written back in place.
            val start = l * lineStep
            for (i in 0 until length) line[i] = pixels[start + i * step]
            for (i in 0 until length) {
                var a = 0; var red = 0; var g = 0; var b = 0
                for (k in -r..r) {
                    // Clamping repeats the edge pixel past either end. With r 2 at i 0, line[0] is
                    // counted three times.
                    val c = line[(i + k).coerceIn(0, length - 1)]
                    a += Color.alpha(c); red += Color.red(c); g += Color.green(c); b += Color.blue(c)
                }
                // Always divides by 5 for r 2, matching the five clamped samples.
                val n = 2 * r + 1
                pixels[start + i * step] = Color.argb(a / n, red / n, g / n, b / n)
            }
        }
    }

    fun Bitmap.sampleAverageColor(rect: Rect): Int {
        // The area is cut to the part of rect that overlaps the bitmap.
        val area = Rect(rect).apply { intersect(0, 0, width, height) }
        // Returning here avoids a division by zero for an empty area.
        if (area.isEmpty) return Color.BLACK
        val pixels = IntArray(area.width() * area.height())
        getPixels(pixels, 0, area.width(), area.left, area.top, area.width(), area.height())
        // Long sums keep large areas from overflowing. Color.rgb makes the result opaque, so the
        // pixels' alpha is ignored.
        var r = 0L; var g = 0L; var b = 0L
        for (c in pixels) { r += Color.red(c); g += Color.green(c); b += Color.blue(c) }
        return Color.rgb((r / pixels.size).toInt(), (g / pixels.size).toInt(), (b / pixels.size).toInt())
    }

    fun adjustSaturationAndValue(saturationScale: Float, valueScale: Float, color: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        // S and V are clamped to 0..1, so a saturation of 0.6 scaled by 2 becomes 1.0. The
        // original alpha is kept.
        hsv[1] = (hsv[1] * saturationScale).coerceIn(0f, 1f)
        hsv[2] = (hsv[2] * valueScale).coerceIn(0f, 1f)
        return Color.HSVToColor(Color.alpha(color), hsv)
    }

    /**
     * Replaces the top byte: 0x80FF0000.withAlpha(300) gives 0xFFFF0000, since 300 is clamped to
     * 255.
     */
    fun Int.withAlpha(alpha: Int): Int = (this and 0x00FFFFFF) or (alpha.coerceIn(0, 255) shl 24)

    /** A soft round patch of [color] that fades out towards [radius]. */
    fun drawMeshBlob(canvas: Canvas, cx: Float, cy: Float, radius: Float, color: Int) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The gradient runs from opaque color at the centre to the same colour at alpha 0 at
        // radius, so blobs blend without hard edges.
        paint.shader = RadialGradient(cx, cy, radius, color, color.withAlpha(0), Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, radius, paint)
    }
}
