package uk.quaritec.accord

import android.app.Application
import uk.dalletec.innertube.YouTube
import uk.quaritec.accord.logic.credits.SpotifyCreditsClient
import uk.quaritec.libphonograph.LibraryReader

class Accord : Application() {
    val reader by lazy { LibraryReader(this) }

    override fun onCreate() {
        super.onCreate()
        YouTube.innerTube.settings = getSharedPreferences(packageName + "_preferences", MODE_PRIVATE)
        SpotifyCreditsClient.settings = getSharedPreferences(packageName + "_preferences", MODE_PRIVATE)
    }
}
