// Stand-in for androidx.fragment's Fragment: the platform Fragment.
package androidx.fragment.app;

import android.app.Activity;

/**
 * Extends the platform Fragment, which androidx's Fragment does not.
 */
public class Fragment extends android.app.Fragment {

    public final FragmentActivity requireActivity() {
        Activity activity = getActivity();
        if (activity == null) throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return (FragmentActivity) activity;
    }
}
