package uk.quaritec.cupertino.widget

import android.content.res.Resources
import android.graphics.Color

// Level 1 is the strongest layer; each further level is fainter. Night mode draws light on dark.
private fun Resources.layerColor(baseAlpha: Int, level: Int): Int {
    // Overlay level 1 gives alpha 231 and shade level 2 gives 112. Overlay levels of 11 and above
    // clamp to 0.
    val alpha = (baseAlpha - 24 * level).coerceIn(0, 255)
    return if (configuration.isNightModeActive) Color.argb(alpha, 255, 255, 255) else Color.argb(alpha, 0, 0, 0)
}

fun Resources.getOverlayLayerColor(level: Int): Int = layerColor(255, level)

fun Resources.getShadeLayerColor(level: Int): Int = layerColor(160, level)
