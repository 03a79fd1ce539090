/*
 * Lets switcher pages hold their slide until content is ready: subclasses build views through the
 * two-argument onCreateView, and queued Function0 callbacks run when notifyContentLoaded is
 * called, directly or via startPostponedEnterTransition.
 */
package uk.quaritec.cupertino.widget.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;

public abstract class SwitcherPostponeFragment extends Fragment {

    public boolean isPostponed;
    /**
     * Holds Function0 callbacks; the cast in notifyContentLoaded assumes nothing else is stored
     * here.
     */
    public final ArrayList contentLoadedListeners = new ArrayList();

    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container);
    }

    // Postponed settings pages release their enter transition this way, so the switcher's slide waits for it too.
    @Override
    public void startPostponedEnterTransition() {
        super.startPostponedEnterTransition();
        notifyContentLoaded();
    }

    public final void notifyContentLoaded() {
        isPostponed = false;
        for (Function0 function : (ArrayList<Function0>) contentLoadedListeners) {
            function.invoke();
        }
        // Emptied after running, so each queued callback fires only for this notification and
        // later additions wait for the next one.
        contentLoadedListeners.clear();
    }
}
