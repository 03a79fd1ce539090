package androidx.media3.session

import androidx.media3.common.Rating
import androidx.media3.common.util.Consumer
import androidx.media3.session.MediaSession.ControllerInfo

/**
 * Wraps a button so it can run as a player action or as a rating task.
 */
public class `MediaSessionStub$$ExternalSyntheticLambda85`(val button: CommandButton) : MediaSessionStub.SessionTask<Any, MediaLibrarySessionImpl>, Consumer<Any> {
    override fun accept(obj: Any) {
        button.executePlayerAction(obj as PlayerWrapper)
    }

    public override fun run(mediaLibrarySessionImpl: MediaLibrarySessionImpl, controllerInfo: ControllerInfo, i: Int): Any {
        // The button's parameter must be a Rating here, or the cast throws.
        return mediaLibrarySessionImpl.onSetRatingOnHandler(controllerInfo, button.parameter as Rating)
    }

}
