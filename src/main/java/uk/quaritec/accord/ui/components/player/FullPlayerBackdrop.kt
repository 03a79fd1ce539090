/*
 * Builds a full-screen player backdrop bitmap from album artwork on a background dispatcher and
 * hands the finished bitmap to applyBackdropOnMain on the main thread. The artwork is scaled to
 * cover the top 70% of the target, and its edges are blended toward a blurred copy. A heavily
 * blurred version of that crop is laid into a canvas of the full target height. The area below it
 * is filled with a stretched, re-blurred continuation of its bottom rows, tinted with gradients
 * and soft blobs sampled from the artwork's colours, then lightly blurred and grained. Finally the
 * masked artwork is drawn back on top, fading to transparent toward its bottom so it melts into
 * that backdrop.
 */
package uk.quaritec.accord.ui.components.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.graphics.Color as AndroidColor

/**
 * Extension on FullPlayer so the final step can call applyBackdropOnMain. width and height are the
 * target size in pixels and are clamped to at least 1, so a zero or negative size still yields a
 * bitmap rather than an allocation failure.
 */
internal suspend fun FullPlayer.renderFullScreenBackdrop(
    source: Bitmap,
    width: Int,
    height: Int,
    token: Long,
    mediaId: String?
) {
    // All bitmap allocation and per-pixel loops run on Dispatchers.Default, and the function
    // suspends until the main-thread handoff at the end has run.
    withContext(Dispatchers.Default) {
        // Helper calls below such as fastBlurKeepingSize, sampleAverageColor and drawMeshBlob are
        // resolved with fullScreenAlbumRenderer available as an implicit receiver.
        with(fullScreenAlbumRenderer) {
            val sanitizedTargetWidth = width.coerceAtLeast(1)
            val sanitizedTargetHeight = height.coerceAtLeast(1)
            // The artwork occupies only the top 70% of the target, so a 1080x2400 target gives a
            // 1080x1680 crop.
            val baseCropHeight = (sanitizedTargetHeight * 0.7f).toInt().coerceAtLeast(1)
            // Cover scaling takes the larger ratio so the scaled source fills both the crop width
            // and the crop height, overflowing in one direction. For example, a 1000x2000 source
            // gives max(1.08, 0.84) = 1.08 and is scaled to 1080x2160.
            val baseScale = max(
                sanitizedTargetWidth / source.width.toFloat(),
                baseCropHeight / source.height.toFloat()
            )
            val scaledWidth = source.width * baseScale
            val scaledHeight = source.height * baseScale
            // Horizontal overflow is split evenly, while vertical overflow is shifted up by only
            // 40% of it. In the 1080x2160 example dy = -(2160-1680)*0.4 = -192, so more of the
            // source is trimmed from the bottom than from the top.
            val baseDx = (sanitizedTargetWidth - scaledWidth) * 0.5f
            val baseDy = -max(0f, scaledHeight - baseCropHeight) * 0.4f
            val baseCropped = Bitmap.createBitmap(sanitizedTargetWidth, baseCropHeight, Bitmap.Config.ARGB_8888)
            val baseCanvas = Canvas(baseCropped)
            val basePaint = Paint(Paint.FILTER_BITMAP_FLAG)
            val baseMatrix = android.graphics.Matrix().apply {
                setScale(baseScale, baseScale)
                postTranslate(baseDx, baseDy)
            }
            baseCanvas.drawBitmap(source, baseMatrix, basePaint)

            val cropped = baseCropped
            val cropWidth = cropped.width
            val cropHeight = cropped.height

            // Stretch the lower band of the artwork down to the bottom edge before blurring it.
            val bandInput = cropped.copy(Bitmap.Config.ARGB_8888, true)
            val bandCanvas = Canvas(bandInput)
            val bandPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

            // bandTop and bandStretchTop are clamped to valid rows so the strip is never empty.
            // With a 1680-high crop, rows 1092..1679 are redrawn into rows 1226..1679, squeezing
            // that band vertically, and rows above 1226 keep their original pixels.
            val bandStart = 0.65f
            val bandEnd = bandStart + 0.08f
            val bandTop = (bandStart.coerceIn(0f, 0.95f) * cropHeight).toInt().coerceIn(0, cropHeight - 1)
            val bandStretchTop = (bandEnd.coerceIn(0f, 0.95f) * cropHeight).toInt().coerceIn(0, cropHeight - 1)

            val bandStrip = Bitmap.createBitmap(cropped, 0, bandTop, cropWidth, (cropHeight - bandTop).coerceAtLeast(1))
            bandCanvas.drawBitmap(bandStrip, null, Rect(0, bandStretchTop, cropWidth, cropHeight), bandPaint)

            // A small blur followed by a very large one gives the soft layer that later forms the
            // top of the composite and seeds the area below it.
            val blurredStageOne = bandInput.fastBlurKeepingSize(10f)
            val blurredStageTwo = blurredStageOne.fastBlurKeepingSize(88f)
            // The edge mask works on the unmodified crop rather than the band-squeezed copy, and
            // croppedMutable receives the masked result.
            val blurInput = cropped
            val croppedMutable = blurInput.copy(Bitmap.Config.ARGB_8888, true)

            val pixelCount = cropWidth * cropHeight
            val sourcePixels = IntArray(pixelCount)
            val blurredPixels = IntArray(pixelCount)
            val maskedPixels = IntArray(pixelCount)

            blurInput.getPixels(sourcePixels, 0, cropWidth, 0, 0, cropWidth, cropHeight)
            // A separate, moderate blur is the target that the mask blends toward.
            blurInput.fastBlurKeepingSize(30f).getPixels(blurredPixels, 0, cropWidth, 0, 0, cropWidth, cropHeight)

            // Blend towards the blurred copy outside a circle centred on the top edge.
            val centerX = cropWidth * 0.5f
            val centerY = cropHeight * 0.0f
            // For a 1080x1680 crop, radius = 1080*0.38 + 840 = 1250.4 and feather = 162. Pixels
            // within about 1250 px of the top centre stay sharp, and those beyond about 1412 px
            // are fully blurred.
            val radius = min(cropWidth, cropHeight) * 0.38f + cropHeight * 0.5f
            val feather = min(cropWidth, cropHeight) * 0.15f

            for (y in 0 until cropHeight) {
                val row = y * cropWidth
                val dy = y - centerY
                for (x in 0 until cropWidth) {
                    val dx = x - centerX
                    val distance = sqrt(dx * dx + dy * dy)
                    val t = ((distance - radius) / feather).coerceIn(0f, 1f)
                    // Smoothstep of t gives a soft transition with zero slope at both ends of the
                    // feather.
                    val alphaMask = t * t * (3f - 2f * t)

                    val sourceColor = sourcePixels[row + x]
                    val blurredColor = blurredPixels[row + x]
                    val sourceRed = AndroidColor.red(sourceColor)
                    val sourceGreen = AndroidColor.green(sourceColor)
                    val sourceBlue = AndroidColor.blue(sourceColor)
                    val blurredRed = AndroidColor.red(blurredColor)
                    val blurredGreen = AndroidColor.green(blurredColor)
                    val blurredBlue = AndroidColor.blue(blurredColor)

                    val blendedRed = (sourceRed + (blurredRed - sourceRed) * alphaMask).toInt().coerceIn(0, 255)
                    val blendedGreen = (sourceGreen + (blurredGreen - sourceGreen) * alphaMask).toInt().coerceIn(0, 255)
                    val blendedBlue = (sourceBlue + (blurredBlue - sourceBlue) * alphaMask).toInt().coerceIn(0, 255)

                    // The source alpha is kept; only the colour channels are blended.
                    maskedPixels[row + x] =
                        AndroidColor.argb(AndroidColor.alpha(sourceColor), blendedRed, blendedGreen, blendedBlue)
                }
            }

            croppedMutable.setPixels(maskedPixels, 0, cropWidth, 0, 0, cropWidth, cropHeight)

            val compositeWidth = croppedMutable.width
            val compositeHeight = croppedMutable.height
            // For any target height of 2 or more the crop is shorter than the target, so this
            // equals the target height and the branch below runs. Only a 1-pixel-tall target skips
            // it and gets no lower fill or grain.
            val compositeHeightWithDuplicate = max(sanitizedTargetHeight, compositeHeight)
            var composite = Bitmap.createBitmap(compositeWidth, compositeHeightWithDuplicate, Bitmap.Config.ARGB_8888)
            val compositeCanvas = Canvas(composite)
            val compositePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            // The heavily blurred crop forms the top layer of the backdrop; the sharp masked
            // artwork is drawn over it only at the very end.
            compositeCanvas.drawBitmap(blurredStageTwo, 0f, 0f, compositePaint)
            // Fill the area below the artwork with a stretched, blurred and tinted continuation.
            if (compositeHeightWithDuplicate > compositeHeight) {
                // The bottom 6% of the blurred crop is stretched over the whole lower area. In the
                // 1680/2400 example, rows 1579..1679 fill rows 1680..2399.
                val overlapSrcRect = Rect(0, (compositeHeight * 0.94f).toInt().coerceIn(0, compositeHeight - 1), compositeWidth, compositeHeight)
                val overlapDstRect = Rect(0, compositeHeight, compositeWidth, compositeHeightWithDuplicate)
                compositeCanvas.drawBitmap(blurredStageTwo, overlapSrcRect, overlapDstRect, compositePaint)

                val overlapHeight = compositeHeightWithDuplicate - compositeHeight
                // Creating a bitmap from a region of composite takes the stretched rows out, so
                // they can be blurred and drawn back over the same rows.
                val duplicateRegion = Bitmap.createBitmap(composite, 0, compositeHeight, compositeWidth, overlapHeight)
                val duplicateBlurred = duplicateRegion.fastBlurKeepingSize(84f)
                compositeCanvas.drawBitmap(duplicateBlurred, 0f, compositeHeight.toFloat(), compositePaint)

                // A band straddling the seam is re-blurred and drawn over itself. It runs from 84%
                // of the artwork height to 40% into the lower area, rows 1411..1967 in the
                // example. The paint alpha clamps to 255, so the blurred band fully replaces those
                // rows.
                val softenTop = (compositeHeight * 0.84f + overlapHeight * 0f).toInt().coerceIn(0, composite.height - 1)
                val softenBottom = (compositeHeight + overlapHeight * 0.4f).toInt().coerceIn(softenTop + 1, composite.height)
                if (compositeWidth > 0 && softenBottom > softenTop) {
                    val softenRegion = Bitmap.createBitmap(composite, 0, softenTop, compositeWidth, softenBottom - softenTop)
                    val softenBlurred = softenRegion.fastBlurKeepingSize(90f)
                    val softenPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { alpha = 400.coerceIn(0, 255) }
                    compositeCanvas.drawBitmap(softenBlurred, 0f, softenTop.toFloat(), softenPaint)
                }

                // Colour samples come from croppedMutable, the edge-masked artwork. The left,
                // middle and right thirds of its lower 38% give three samples, and a full-width
                // strip of its lower 28% gives one more.
                val sampledTop = (compositeHeight * 0.62f).toInt().coerceIn(0, compositeHeight - 1)
                val leftColor = croppedMutable.sampleAverageColor(Rect(0, sampledTop, compositeWidth / 3, compositeHeight))
                val midColor = croppedMutable.sampleAverageColor(
                    Rect(compositeWidth / 3, sampledTop, compositeWidth * 2 / 3, compositeHeight)
                )
                val rightColor = croppedMutable.sampleAverageColor(
                    Rect(compositeWidth * 2 / 3, sampledTop, compositeWidth, compositeHeight)
                )
                val bottomBandTop = (compositeHeight * 0.72f).toInt().coerceIn(0, compositeHeight - 1)
                val bottomBandColor = croppedMutable.sampleAverageColor(
                    Rect(0, bottomBandTop, compositeWidth, compositeHeight)
                )
                // With a fraction of 0.5, spanTint is the per-channel average of the left and
                // right samples.
                val spanFraction = 0.5f.coerceIn(0f, 1f)
                val spanTint = AndroidColor.rgb(
                    (AndroidColor.red(leftColor) + (AndroidColor.red(rightColor) - AndroidColor.red(leftColor)) * spanFraction)
                        .toInt().coerceIn(0, 255),
                    (AndroidColor.green(leftColor) + (AndroidColor.green(rightColor) - AndroidColor.green(leftColor)) * spanFraction)
                        .toInt().coerceIn(0, 255),
                    (AndroidColor.blue(leftColor) + (AndroidColor.blue(rightColor) - AndroidColor.blue(leftColor)) * spanFraction)
                        .toInt().coerceIn(0, 255)
                )
                val tintA = adjustSaturationAndValue(1.05f, 0.95f, spanTint)
                val tintB = adjustSaturationAndValue(1.2f, 0.78f, midColor)
                val tintC = adjustSaturationAndValue(1.35f, 0.46f, midColor)

                val nearSeamGradientPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                // A faint gradient just below the seam, about rows 1702 to 1910 in the example,
                // fades from the bottom-band colour through tintA to transparent.
                val duplicateEnd = compositeHeight + overlapHeight * 0.32f
                nearSeamGradientPaint.shader = LinearGradient(
                    0f,
                    compositeHeight + overlapHeight * 0.03f,
                    0f,
                    duplicateEnd,
                    intArrayOf(
                        bottomBandColor.withAlpha(32),
                        tintA.withAlpha(20),
                        AndroidColor.TRANSPARENT
                    ),
                    floatArrayOf(0f, 0.42f, 1f),
                    Shader.TileMode.CLAMP
                )
                compositeCanvas.drawRect(0f, compositeHeight + overlapHeight * 0.03f, compositeWidth.toFloat(), duplicateEnd, nearSeamGradientPaint)

                val combinedGradientPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                // The main tint gradient runs from 30% into the lower area down to the bottom
                // edge. Its alpha arguments rise from 34 to 224, so the tint dominates near the
                // bottom.
                val combinedTop = compositeHeight + overlapHeight * 0.3f
                val combinedBottom = compositeHeightWithDuplicate.toFloat()
                combinedGradientPaint.shader = LinearGradient(
                    0f,
                    combinedTop,
                    0f,
                    combinedBottom,
                    intArrayOf(
                        tintA.withAlpha(34),
                        tintB.withAlpha(94),
                        tintC.withAlpha(174),
                        adjustSaturationAndValue(1.15f, 0.7f, tintC).withAlpha(224)
                    ),
                    floatArrayOf(0f, 0.42f, 0.76f, 1f),
                    Shader.TileMode.CLAMP
                )
                compositeCanvas.drawRect(0f, combinedTop, compositeWidth.toFloat(), combinedBottom, combinedGradientPaint)

                // Three soft blobs are layered over the lower area. Left and right blobs sit near
                // its upper part using the side samples, and a wider one sits near the bottom
                // using the middle sample.
                drawMeshBlob(
                    compositeCanvas,
                    compositeWidth * 0.18f,
                    compositeHeight + overlapHeight * 0.26f,
                    compositeWidth * 0.90f,
                    adjustSaturationAndValue(1.3f, 0.90f, leftColor).withAlpha(130)
                )
                drawMeshBlob(
                    compositeCanvas,
                    compositeWidth * 0.78f,
                    compositeHeight + overlapHeight * 0.34f,
                    compositeWidth * 0.82f,
                    adjustSaturationAndValue(1.28f, 0.88f, rightColor).withAlpha(120)
                )
                drawMeshBlob(
                    compositeCanvas,
                    compositeWidth * 0.52f,
                    compositeHeight + overlapHeight * 0.82f,
                    compositeWidth * 1.08f,
                    adjustSaturationAndValue(1.45f, 0.55f, midColor).withAlpha(158)
                )

                // A final light blur over the whole composite merges the layers. composite is
                // reassigned so the grain and the final artwork draw target the blurred result.
                val unified = composite.fastBlurKeepingSize(10f)
                composite = unified
                // Grain starts 10% into the lower area, which is row 1752 in the example.
                val grainStartY = (compositeHeight + overlapHeight * 0.1f).toInt()

                // Add hash-based grain that grows towards the bottom edge.
                if (unified.width > 0 && unified.height > 0) {
                    // setPixels needs a mutable bitmap, so if the blur result is immutable a
                    // mutable copy is used and becomes the composite.
                    val output = if (unified.isMutable) unified else unified.copy(Bitmap.Config.ARGB_8888, true)
                    composite = output
                    val outWidth = output.width
                    val outHeight = output.height
                    val startY = grainStartY.coerceIn(0, outHeight - 1)
                    val pixels = IntArray(outWidth * outHeight)
                    output.getPixels(pixels, 0, outWidth, 0, 0, outWidth, outHeight)

                    for (y in startY until outHeight) {
                        // Grain amplitude grows along a smoothstep from 0 at startY to 4.2 channel
                        // levels at the bottom row.
                        val ratio = ((y - startY).toFloat() / (outHeight - startY).coerceAtLeast(1)).coerceIn(0f, 1f)
                        val eased = ratio * ratio * (3f - 2f * ratio)
                        val grainMax = 4.2f * eased
                        val rowOffset = y * outWidth

                        for (x in 0 until outWidth) {
                            val idx = rowOffset + x
                            val pixel = pixels[idx]

                            // Integer hash of the pixel coordinates, so the grain pattern is
                            // identical on every render without any random source. Kotlin Int
                            // multiplication wraps on overflow.
                            var seed = (x * 374761393) + (y * 668265263) + 17965859
                            seed = (seed xor (seed ushr 13)) * 1274126177
                            seed = seed xor (seed ushr 16)
                            // The top byte of the hash maps to noise in the range -1 to 127/128.
                            val noise = (((seed ushr 24) and 0xFF) - 128) / 128f
                            // The same delta is added to all three channels, so grain shifts
                            // brightness rather than colour, and alpha is kept.
                            val delta = noise * grainMax

                            val r = (AndroidColor.red(pixel) + delta).toInt().coerceIn(0, 255)
                            val g = (AndroidColor.green(pixel) + delta).toInt().coerceIn(0, 255)
                            val b = (AndroidColor.blue(pixel) + delta).toInt().coerceIn(0, 255)

                            pixels[idx] = AndroidColor.argb(
                                AndroidColor.alpha(pixel),
                                r,
                                g,
                                b
                            )
                        }
                    }

                    output.setPixels(pixels, 0, outWidth, 0, 0, outWidth, outHeight)
                }
            }

            // Fade the artwork into the blurred backdrop along a curve that dips in the middle.
            val fadeInput = croppedMutable
            // The fade works on the edge-masked artwork, and the result is drawn over the
            // composite at the origin so it lines up with the blurred top rows.
            val fadeMutable = fadeInput.copy(Bitmap.Config.ARGB_8888, true)
            val fadeWidth = fadeMutable.width
            val fadeHeight = fadeMutable.height
            val fadePixelCount = fadeWidth * fadeHeight
            val fadeSourcePixels = IntArray(fadePixelCount)
            val fadeBlurredPixels = IntArray(fadePixelCount)
            val fadeOutputPixels = IntArray(fadePixelCount)
            fadeInput.getPixels(fadeSourcePixels, 0, fadeWidth, 0, 0, fadeWidth, fadeHeight)

            // After clamping, solidStart is 0.65 and solidEnd is 1.0. coldEnd's lower bound wins,
            // giving 0.73, and heatedFactor below is 0.1.
            val solidStart = 0.65f.coerceIn(0f, 0.96f)
            val solidEnd = 1.0f.coerceIn(solidStart + 0.01f, 1.0f)
            val coldEnd = 0.01f.coerceIn((solidStart + 0.08f).coerceAtMost(0.98f), 0.995f)

            // The fade blends toward the same heavy blur used as the backdrop's top layer,
            // rescaled only when its size differs from the crop.
            val fadeBlurBitmap = if (blurredStageTwo.width == fadeWidth && blurredStageTwo.height == fadeHeight) {
                blurredStageTwo
            } else {
                Bitmap.createScaledBitmap(blurredStageTwo, fadeWidth, fadeHeight, true)
            }
            fadeBlurBitmap.getPixels(fadeBlurredPixels, 0, fadeWidth, 0, 0, fadeWidth, fadeHeight)

            val heatedFactor = 0.1f.coerceIn(0f, 0.22f)

            val solidStartY = solidStart * fadeHeight
            val solidEndY = solidEnd * fadeHeight
            val coldEndY = coldEnd * fadeHeight
            val midDip = heatedFactor * fadeHeight

            // Per-column offset that is largest in the middle and zero at both edges. norm runs
            // from -1 to 1 across the width, and for a 1680-high crop the centre column gets
            // 0.1*1680 = 168 rows, so both fades start later in the middle.
            val centerGain = FloatArray(fadeWidth)
            for (x in 0 until fadeWidth) {
                val norm = if (fadeWidth > 1) (x.toFloat() / (fadeWidth - 1)) * 2f - 1f else 0f
                val centerBias = (1f - abs(norm).pow(1.45f)).coerceIn(0f, 1f)
                centerGain[x] = centerBias * centerBias * (3f - 2f * centerBias) * midDip
            }

            for (y in 0 until fadeHeight) {
                val row = y * fadeWidth
                for (x in 0 until fadeWidth) {
                    val i = row + x
                    val srcPixel = fadeSourcePixels[i]
                    val blurPixel = fadeBlurredPixels[i]
                    val colFactor = centerGain[x]
                    // The colour blend toward the blur runs from row 1092 to row 1680 at the edge
                    // columns, and from row 1260 to about row 1818 at the centre. As a result, the
                    // bottom centre stays less blurred than the sides.
                    val waveTop = solidStartY + colFactor
                    val waveBottom = colFactor * 0.82f + solidEndY

                    val midT = ((y.toFloat() - waveTop) / (waveBottom - waveTop).coerceAtLeast(1f)).coerceIn(0f, 1f)
                    val midSmooth = midT * midT * (3f - 2f * midT)
                    // Applying smoothstep twice steepens the middle of the transition more than
                    // one pass would.
                    val earlySoft = midSmooth * midSmooth * (3f - 2f * midSmooth)

                    // The alpha fade starts at row 1226.4 at the edges and about row 1331 at the
                    // centre, reaching nearly zero on the bottom row, so the artwork dissolves
                    // into the composite beneath.
                    val bottomTop = colFactor * 0.62f + coldEndY
                    // Capping the start at the last row keeps the alpha fade's start row inside
                    // the bitmap.
                    val safeBottomTop = bottomTop.coerceAtMost(fadeHeight - 1f)
                    val coldT = ((y.toFloat() - safeBottomTop) / (fadeHeight - safeBottomTop).coerceAtLeast(1f)).coerceIn(0f, 1f)
                    val coldSmooth = coldT * coldT * (3f - 2f * coldT)

                    val blendFactor = earlySoft.coerceIn(0f, 1f)

                    val srcRed = AndroidColor.red(srcPixel)
                    val srcGreen = AndroidColor.green(srcPixel)
                    val srcBlue = AndroidColor.blue(srcPixel)
                    val blurRed = AndroidColor.red(blurPixel)
                    val blurGreen = AndroidColor.green(blurPixel)
                    val blurBlue = AndroidColor.blue(blurPixel)

                    val mixedRed = (srcRed + (blurRed - srcRed) * blendFactor).toInt().coerceIn(0, 255)
                    val mixedGreen = (srcGreen + (blurGreen - srcGreen) * blendFactor).toInt().coerceIn(0, 255)
                    val mixedBlue = (srcBlue + (blurBlue - srcBlue) * blendFactor).toInt().coerceIn(0, 255)
                    // Alpha scales the source alpha by 1 - coldSmooth, independently of the colour
                    // blend.
                    val mixedAlpha = AndroidColor.alpha(srcPixel)
                        .times((1f - coldSmooth))
                        .toInt()
                        .coerceIn(0, 255)

                    fadeOutputPixels[i] = AndroidColor.argb(mixedAlpha, mixedRed, mixedGreen, mixedBlue)
                }
            }

            fadeMutable.setPixels(fadeOutputPixels, 0, fadeWidth, 0, 0, fadeWidth, fadeHeight)
            // The faded artwork is drawn at the origin, covering the top rows of composite where
            // the blurred crop sits.
            Canvas(composite).drawBitmap(fadeMutable, 0f, 0f, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))

            // Only the final handoff runs on the main thread, and token and mediaId are passed
            // through unchanged.
            withContext(Dispatchers.Main) {
                applyBackdropOnMain(token, mediaId, composite)
            }
        }
    }
}
