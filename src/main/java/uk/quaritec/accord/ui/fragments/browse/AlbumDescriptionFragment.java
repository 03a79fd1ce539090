/*
 * Shows an album title and description taken from the fragment arguments, with a close button and
 * a back-press callback. Both are separate CloseSheetCallback instances built with this fragment.
 */
package uk.quaritec.accord.ui.fragments.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedDispatcher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import uk.quaritec.accord.preview.R;

public final class AlbumDescriptionFragment extends Fragment {
    public CloseSheetCallback backCallback;

    @Nullable
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_album_description, container, false);
        TextView titleView = rootView.findViewById(R.id.title);
        TextView descriptionView = rootView.findViewById(R.id.description);
        ImageView closeButton = rootView.findViewById(R.id.btn_close);
        
        String title = this.requireArguments().getString("title");

       titleView.setText(title != null ? title : "");

        String description = this.requireArguments().getString("description");

       descriptionView.setText(description != null ? description : "");

        closeButton.setOnClickListener(new CloseSheetCallback(this));
        
        backCallback = new CloseSheetCallback(this);
        OnBackPressedDispatcher dispatcher = this.requireActivity().getOnBackPressedDispatcher();

        // Tying the callback to the view lifecycle owner removes it from the dispatcher when the
        // view is destroyed.
        dispatcher.addCallback(this.getViewLifecycleOwner(), backCallback);
       return rootView;
    }

    /**
     * Delegates to the two-argument helper and ignores the saved state.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return onCreateView(inflater, container);
    }

    @Override
    public final void onDestroyView() {
        // Drops the reference once the view, and with it the callback registration, goes away.
        backCallback = null;
        super.onDestroyView();
    }
}
