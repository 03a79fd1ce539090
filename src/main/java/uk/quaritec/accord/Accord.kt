package uk.quaritec.accord

import android.app.Application
import uk.dalletec.innertube.YouTube
import uk.dalletec.innertube.utils.parseCookieString
import uk.quaritec.libphonograph.LibraryReader
import uk.quaritec.libphonograph.read

class Accord : Application() {
    val reader by lazy { LibraryReader(this) }

    override fun onCreate() {
        super.onCreate()
        YouTube.innerTube.settings = getSharedPreferences(packageName + "_preferences", MODE_PRIVATE)
        // The sign-in the login page stored lasts across starts.
        val auth = read(this)
        YouTube.cookie = auth.cookie
        YouTube.cookieMap = auth.cookie?.let(::parseCookieString).orEmpty()
        YouTube.visitorData = auth.visitorData
        YouTube.dataSyncId = auth.dataSyncId
    }
}
