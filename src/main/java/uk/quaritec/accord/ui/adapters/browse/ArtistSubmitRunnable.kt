/*
 * Casts the adapter's onArtistClick to a no-argument function and calls it when run.
 */
package uk.quaritec.accord.ui.adapters.browse

import uk.quaritec.accord.ui.adapters.LibrarySearchAdapter

class ArtistSubmitRunnable(
    private val adapter: LibrarySearchAdapter
) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        (adapter.onArtistClick as () -> Unit).invoke()
    }
}
