/*
 * Builds the library home's list from a head adapter followed by one browse adapter over every
 * section type. It hooks the navigation bar to that list and wires the settings and search buttons
 * to the activity's fragment switcher.
 */
package uk.quaritec.accord.ui.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.quaritec.accord.preview.R
import uk.quaritec.accord.ui.MainActivity
import uk.quaritec.accord.ui.adapters.BrowseAdapter
import uk.quaritec.accord.ui.adapters.LibraryHeadAdapter
import uk.quaritec.accord.ui.components.NavigationBar
import uk.quaritec.cupertino.widget.navigation.SwitcherPostponeFragment

/** The library home: the library's sections under a large title. */
class LibraryFragment : SwitcherPostponeFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.fragment_library, container, false)
        val list = view.findViewById<RecyclerView>(R.id.library_list)
        list.layoutManager = LinearLayoutManager(requireContext())
        // ConcatAdapter puts the head's rows before the browse rows in one list, so both scroll
        // together.
        list.adapter = ConcatAdapter(LibraryHeadAdapter(),
            BrowseAdapter(requireActivity(), LibraryHeadAdapter.SectionType.entries))
        view.findViewById<NavigationBar>(R.id.navigation_bar).attach(list)
        // Settings is pushed on the current stack, while the search button below switches the base
        // page instead.
        view.findViewById<View>(R.id.library_settings).setOnClickListener {
            (requireActivity() as MainActivity).fragmentSwitcherView.addFragmentToCurrentStack(SettingsFragment())
        }
        // Switches to base page 1; the search page's library button switches back with base page
        // 0.
        view.findViewById<View>(R.id.library_search).setOnClickListener {
            (requireActivity() as MainActivity).fragmentSwitcherView.selectBaseFragment(1)
        }
        return view
    }
}
