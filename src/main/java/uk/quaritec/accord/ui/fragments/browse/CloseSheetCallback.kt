package uk.quaritec.accord.ui.fragments.browse

import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import uk.quaritec.accord.ui.MainActivity

/** Closes a sheet shown with [MainActivity.showContainer], from its close button or a back press. */
class CloseSheetCallback(private val fragment: Fragment) : OnBackPressedCallback(true), View.OnClickListener {
    /**
     * Enabled from construction, so it handles back presses as soon as it is registered.
     */
    override fun handleOnBackPressed() = close()

    override fun onClick(view: View?) = close()

    private fun close() = (fragment.requireActivity() as MainActivity).popContainerOrRemove()
}
