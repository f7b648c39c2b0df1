/*
 * Two static helpers that read the current resource Configuration. One tests the smallest width
 * against 600dp; the other turns that width into pixels.
 */
package com.mivorio.dev841869.app995612;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for the grid layout.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** A tablet has a smallest screen width of at least 600dp. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The width, in pixels, that the grid's given span count is laid out for: the smallest screen
     * width, so that a wider view (landscape) gets more columns of about the same width.
     */
    public static int getGridReferenceWidth(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // dp times density gives pixels, rounded to the nearest int: 360dp at density 3.0 gives
        // 1080.
        return Math.round(config.smallestScreenWidthDp * context.getResources().getDisplayMetrics().density);
    }
}
