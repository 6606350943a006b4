package eu.rallanor.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Fragment helpers.
 */
public final class FragmentUtils {

    private FragmentUtils() {
    }

    /**
     * The first added fragment that is visible, or null if none is.
     */
    public static Fragment getVisibleFragment(FragmentManager fragmentManager) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment != null && fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }
}
