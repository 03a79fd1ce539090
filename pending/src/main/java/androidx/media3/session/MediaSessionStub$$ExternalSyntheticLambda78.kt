package androidx.media3.session

import androidx.media3.common.MediaItem
import androidx.media3.common.util.Log
import androidx.media3.session.MediaSession.ControllerInfo
import kotlin.math.MathKt

/**
 * Runs one predefined custom command from a controller: converts it to a button, checks it can
 * act, then dispatches a rating task or queues a player-command task.
 */
public class `MediaSessionStub$$ExternalSyntheticLambda78`(val stub: MediaSessionStub, val info: ControllerInfo, val command: SessionCommand, val impl: MediaLibrarySessionImpl, val index: Int, val controller: IMediaController) : Runnable {
    override fun run() {
        val customAction = command.customAction
        // A controller that disconnected before this ran gets no result and nothing is queued.
        if (!stub.connectedControllersManager.isConnected(info)) {
            return
        }
        var commandButton: CommandButton
        try {
            commandButton =
                CommandButton.convertFromPredefinedCustomCommand(command)
        } catch (e: RuntimeException) {
            Log.w(
                "MediaSessionStub",
                "Failed to convert predefined custom command: " + customAction,
                e
            )
            // A command that cannot be converted is answered with result code -3 instead of being
            // executed.
            MediaSessionStub.sendSessionResult(
                impl,
                info,
                index,
                SessionResult(-3)
            )
            return
        }
        val obj2: Any? = commandButton.parameter
        val i: Int = commandButton.playerCommand
        if (!commandButton.canExecuteAction()) {
            Log.w(
                "MediaSessionStub",
                "Can't execute predefined custom command: " + customAction
            )
            // A button that cannot act is answered with result code -6 and nothing is queued.
            MediaSessionStub.sendSessionResult(
                impl,
                info,
                index,
                SessionResult(-6)
            )
            return
        }
        val sessionCommand = commandButton.sessionCommand
        if (sessionCommand != null) {
            // 40010 is the set-rating session command
            MathKt.checkState(sessionCommand.commandCode == 40010)
            val ratingTask = `MediaSessionStub$$ExternalSyntheticLambda85`(commandButton)
            stub.dispatchSessionTaskWithSessionCommand(
                controller,
                index,
                null,
                40010,
                `MediaSessionStub$$ExternalSyntheticLambda76`(ratingTask, 1)
            )
            // Returning here skips the queue flush below, since this path dispatches rather than
            // queues.
            return
        }
        val player: PlayerWrapper = impl.playerWrapper
        // 1 is the play/pause player command
        val bl: Boolean = if (i == 1) {
            // Without a parameter, play/pause toggles the current play-when-ready state; with one,
            // the Boolean picks play (true) or pause (false).
            if (obj2 == null) {
                !player.getPlayWhenReady()
            } else {
                obj2 as Boolean
            }
        } else {
            false
        }
        if (bl) {
            stub.playForControllerInfo(info, index)
        } else if (i == 31) {
            // 31 is the set-media-item player command
            val item = obj2 as MediaItem
            val mediaItemTask = `MediaSessionStub$$ExternalSyntheticLambda7`(item, true, 1)
            val clearTask = `MediaSessionStub$$ExternalSyntheticLambda8`(0)
            // Composes setting the single media item with the clear step under mode 25.
            val composedTask = `MediaSessionStub$$ExternalSyntheticLambda1`(25, mediaItemTask, clearTask)
            stub.queueSessionTaskWithPlayerCommandForControllerInfo(
                info,
                index,
                31,
                `MediaSessionStub$$ExternalSyntheticLambda76`(composedTask, 1)
            )
        } else {
            stub.queueSessionTaskWithPlayerCommandForControllerInfo(
                info,
                index,
                i,
                MediaSessionStub.sendSessionResultSuccess(
                    `MediaSessionStub$$ExternalSyntheticLambda85`(commandButton)
                )
            )
        }
        // Flushes the queued task so it runs now rather than waiting for a later flush.
        stub.connectedControllersManager.flushCommandQueue(info)
    }
}
