package uk.quaritec.accord.logic.utils

import android.content.res.Resources

object UiUtils {
    /** The screen's pixels per dp. */
    val density: Float get() = Resources.getSystem().displayMetrics.density
}
