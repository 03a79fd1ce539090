package uk.quaritec.accord

import android.app.Application
import uk.quaritec.libphonograph.LibraryReader

class Accord : Application() {
    val reader by lazy { LibraryReader(this) }
}
