package com.quavanor.koleksipop;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen facts that the grid layout manager chooses its column count from.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /** True from a smallest width of 600 dp. */
    static boolean isTablet(final Context context) {
        // Smallest width is the same in both orientations, so rotating never turns a tablet into a
        // phone.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The narrower side of the display in pixels, the same in portrait and landscape. */
    static int getScreenWidth(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The minimum keeps the column count unchanged on rotation: 1080 by 2340 gives 1080 in
        // portrait and landscape.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
