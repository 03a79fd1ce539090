package uk.quaritec.accord

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaLibraryService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.quaritec.accord.logic.services.PlaybackService

/**
 * Creates the real PlaybackService and hands its binder to every bind for its ComponentName, as a device would.
 * Call it before launching MainActivity; the activity's player then connects to this service.
 */
fun bindPlaybackService(): PlaybackService {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(PlaybackService::class.java).create().get()
    val binder = service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE))
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
    return service
}
