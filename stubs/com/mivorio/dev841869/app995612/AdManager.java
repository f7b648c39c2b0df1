/*
 * Every ad call here returns without loading or showing anything, so the ad slot stays empty.
 */
package com.mivorio.dev841869.app995612;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service the screens call: no ad service exists here, so nothing is loaded
 * or shown and the ad slot (R.id.contentAdLayout, may be null) stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load an ad into the slot; does nothing. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void showBanner(Activity activity, LinearLayout adLayout) { loadContentAd(activity, adLayout); }

    public static void loadAd(Activity activity, LinearLayout adLayout) { loadContentAd(activity, adLayout); }

    public static void showContentAd(Activity activity, LinearLayout adLayout) { loadContentAd(activity, adLayout); }

    public static void attach(Activity activity, LinearLayout adLayout) { loadContentAd(activity, adLayout); }

    /** Would resume the ads when a screen comes back; does nothing. */
    public static void resume() {
    }

    public static void reset() { resume(); }
}
