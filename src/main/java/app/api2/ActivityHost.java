/*
 * Wraps a non-null Activity and lets callers test its runtime type with the two is-methods before
 * casting it back through getActivity or getFragmentActivity.
 */
package app.api2;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.internal.Preconditions;

public class ActivityHost {
    private final Object host;

    public ActivityHost(Activity activity) {
        Preconditions.checkNotNull(activity, "Activity must not be null");
        this.host = activity;
    }

    public final Activity getActivity() {
        return (Activity)this.host;
    }

    /**
     * Throws ClassCastException unless isFragmentActivity() is true, so check that first.
     */
    public final FragmentActivity getFragmentActivity() {
        return (FragmentActivity)this.host;
    }

    public final boolean isActivity() {
        return this.host instanceof Activity;
    }

    public final boolean isFragmentActivity() {
        return this.host instanceof FragmentActivity;
    }
}
