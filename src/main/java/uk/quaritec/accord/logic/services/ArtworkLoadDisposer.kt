package uk.quaritec.accord.logic.services

import coil3.request.Disposable

/** Disposes an artwork load whose bitmap future was cancelled. */
class ArtworkLoadDisposer(private val disposable: Disposable) : Runnable {
    /**
     * Stops the coil request so that a cancelled future doesn't keep loading.
     */
    override fun run() = disposable.dispose()
}
