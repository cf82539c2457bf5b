package com.ixlerel.dev5820.app776016;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it loads and shows no ads, and
 * leaves the screens' ad containers empty.
 */
public class AdHelper {

    /** Would load an ad into container (which may be null); loads nothing. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ads when a screen restarts; does nothing. */
    public static void onActivityRestart() {
    }
}
