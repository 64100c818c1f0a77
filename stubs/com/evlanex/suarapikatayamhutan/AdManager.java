// Stand-in for the ad network, which is not part of this build: it shows no ad.
package com.evlanex.suarapikatayamhutan;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad manager. The real one loads a banner into the screen's ad layout and
 * refreshes it; this one leaves the layout empty.
 */
public final class AdManager {
    private AdManager() {
    }

    /**
     * Would load a banner ad into the layout; shows no ad.
     * @param activity the screen.
     * @param adLayout the layout that would hold the banner.
     */
    public static void loadBanner(final Activity activity, final LinearLayout adLayout) {
    }

    /** Would refresh the banner; does nothing. */
    public static void refresh() {
    }
}
