package uk.quaritec.accord.ui.fragments.browse;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedDispatcher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.BackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewLifecycleOwner;

import uk.quaritec.accord.preview.R;
import uk.quaritec.accord.ui.search.CloseClickListener;

public final class AlbumDescriptionFragment extends Fragment {
    public BackPressedCallback backCallback;

    @Nullable
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_album_description, container, false);
        TextView titleView = rootView.findViewById(R.id.title);
        TextView descriptionView = rootView.findViewById(R.id.description);
        ImageView closeButton = rootView.findViewById(R.id.btn_close);
        
        // requireArguments throws if no arguments were set; missing keys fall back to empty text.
        String title = this.requireArguments().getString("title");

       titleView.setText(title != null ? title : "");

        String description = this.requireArguments().getString("description");

       descriptionView.setText(description != null ? description : "");

        closeButton.setOnClickListener(new CloseClickListener(8, this));
        
        // Registered with the view lifecycle owner, so the dispatcher drops it when the view is
        // destroyed and a recreated view does not stack callbacks.
        backCallback = new BackPressedCallback(6, this);
        OnBackPressedDispatcher dispatcher = this.requireActivity().getOnBackPressedDispatcher();
        FragmentViewLifecycleOwner viewLifecycleOwner = this.getViewLifecycleOwner();

       BackPressedCallback backCallback1 = backCallback;

        dispatcher.addCallback(backCallback1, viewLifecycleOwner);
       return rootView;
    }

    @Override
    public final void onDestroyView() {
        // Drops the callback reference with the view so it does not outlive it.
        backCallback = null;
        super.onDestroyView();
    }
}
