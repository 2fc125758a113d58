package com.LanvoRix.music;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad is ever shown. loadContentAd hides the ad layout, and
 * refresh has nothing to refresh.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
        layout.setVisibility(View.GONE);
    }

    static void refresh() {
    }
}
