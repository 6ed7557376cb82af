package com.dorvania.ZikosAppsDev;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the screen the app is shown on
 */
public class ScreenUtils {
    /**
     * Get whether the screen is large or larger
     *
     * @param context The context whose configuration is read
     * @return true if the screen layout size is large or larger; false otherwise
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits, because screenLayout also packs other flags such as
        // long-screen and layout direction.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Size constants rise from small to xlarge, so xlarge also counts; undefined is 0 and
        // gives false.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Get the width of the display
     *
     * @param context The context whose display is measured
     * @return the width of the display in pixels
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
