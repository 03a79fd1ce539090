package uk.quaritec.accord.ui.fragments.browse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.adapters.browse.createPlaylistFile

/**
 * Asks for a new playlist's name. Its create button goes through createPlaylistFile
 * (SongAdapterSuspendActions.kt).
 */
class AddPlaylistFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_add_playlist, container, false)
        view.findViewById<View>(R.id.btn_cancel).setOnClickListener { parentFragmentManager.popBackStack() }
        // The name is read when the button is tapped and passed untrimmed.
        view.findViewById<View>(R.id.btn_create).setOnClickListener {
            // A name that clashes with an existing playlist leaves the page open.
            if (createPlaylistFile(view.findViewById<EditText>(R.id.playlist_name).text.toString()) != null) {
                // Only a non-null result from createPlaylistFile closes the page.
                parentFragmentManager.popBackStack()
            }
        }
        return view
    }
}
