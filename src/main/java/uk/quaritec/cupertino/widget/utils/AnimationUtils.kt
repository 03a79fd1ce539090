/*
 * Shared animation curves and a blend mode, exposed through @JvmField as plain static fields so
 * Java callers need no getters.
 */
package uk.quaritec.cupertino.widget.utils

import android.animation.TimeInterpolator
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Xfermode
import android.view.animation.PathInterpolator

object AnimationUtils {
    @JvmField
    val easingStandardInterpolator: TimeInterpolator = PathInterpolator(0.2f, 0f, 0f, 1f)

    /**
     * The first control point (0.05, 0.7) makes this curve rise much faster at the start than the
     * standard one, whose first control point is (0.2, 0).
     */
    @JvmField
    val easingExpressiveDecelerateInterpolator: TimeInterpolator = PathInterpolator(0.05f, 0.7f, 0.1f, 1f)

    @JvmField
    val overlayXfermode: Xfermode = PorterDuffXfermode(PorterDuff.Mode.OVERLAY)
}
