package uk.quaritec.accord

import android.app.Application
import uk.dalletec.innertube.YouTube

class Accord : Application() {
    override fun onCreate() {
        super.onCreate()
        YouTube.innerTube.settings = getSharedPreferences(packageName + "_preferences", MODE_PRIVATE)
    }
}
