package uk.quaritec.accord

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaLibraryService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import uk.quaritec.accord.logic.services.PlaybackService

/**
 * Holds the service that the last call created, so that the next call or a teardown can destroy
 * it. It is null when none runs.
 */
private var running: ServiceController<PlaybackService>? = null

/**
 * Creates the real PlaybackService and hands its binder to every bind for its ComponentName, as a device would.
 * Call it before launching MainActivity; the activity's player then connects to this service. A service that an
 * earlier call created is destroyed first (a restart), because media3 keeps its sessions in a registry that
 * outlives a test.
 */
fun bindPlaybackService(): PlaybackService {
    destroyPlaybackService()
    val app = RuntimeEnvironment.getApplication()
    val controller = Robolectric.buildService(PlaybackService::class.java).create()
    running = controller
    // Binding with the MediaLibraryService.SERVICE_INTERFACE action returns the binder that both
    // MediaBrowser and MediaController connect through.
    val binder = controller.get().onBind(Intent(MediaLibraryService.SERVICE_INTERFACE))
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
    return controller.get()
}

/** Destroys the service that [bindPlaybackService] created, so that its player's threads stop with the test. */
fun destroyPlaybackService() {
    // A failing destroy must not keep the next call from creating its own service.
    running?.let { runCatching { it.destroy() } }
    running = null
}
