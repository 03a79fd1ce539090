package uk.quaritec.accord.ui.fragments.browse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import uk.quaritec.accord.preview.R

/**
 * Asks for a new playlist's name. Its create button goes through createPlaylistFile
 * (SongAdapterSuspendActions.kt), which comes back from pending/ with the search pages.
 */
class AddPlaylistFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_add_playlist, container, false)
        view.findViewById<View>(R.id.btn_cancel).setOnClickListener { parentFragmentManager.popBackStack() }
        return view
    }
}
