/*
 * Keeps a Bundle in a headless fragment that is retained across configuration changes.
 * getInstance() finds it by a fixed tag or adds a new one. addBundle() merges bundles into the
 * held one, and consumeBundle() hands it out once and clears it.
 */
package app.widget;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class RetainedStateFragment extends Fragment {
    private Bundle savedBundle = null;

    public RetainedStateFragment() {
        setRetainInstance(true);
    }

    public static final RetainedStateFragment getInstance(FragmentManager fmgr) {
        RetainedStateFragment wp = (RetainedStateFragment) fmgr.findFragmentByTag("SavedInstanceFragment");
        if (wp == null) {
            wp = new RetainedStateFragment();
            fmgr.beginTransaction().add(wp, "SavedInstanceFragment").commit();
        }

        return wp;
    }

    public Bundle consumeBundle() {
        Bundle result = savedBundle;
        savedBundle = null;
        return result;
    }

    /**
     * The first bundle is kept as-is and later ones are merged into it, with later keys
     * overwriting earlier ones.
     */
    public RetainedStateFragment addBundle(Bundle b) {
        if (savedBundle == null) {
            savedBundle = b;
        } else {
            savedBundle.putAll(b);
        }
        return this;
    }

}
