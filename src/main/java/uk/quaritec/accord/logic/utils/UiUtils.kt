package uk.quaritec.accord.logic.utils

import android.content.res.Resources

object UiUtils {
    val density: Float get() = Resources.getSystem().displayMetrics.density
}
