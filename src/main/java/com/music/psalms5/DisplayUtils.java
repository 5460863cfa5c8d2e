/*
 * Static helpers that read the current resources: whether the configuration is landscape, and the
 * shorter side of the display in pixels, which stays the same when width and height swap on
 * rotation.
 */
package com.music.psalms5;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DisplayUtils {

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The smaller of the display's width and height, in pixels. */
    public static int getSmallestScreenDimension(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
