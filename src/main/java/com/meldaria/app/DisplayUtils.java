/*
 * Static helpers that read the screen width in pixels from the current display metrics and the
 * adaptive_grid flag from the default shared preferences.
 */
package com.meldaria.app;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

public class DisplayUtils {

    /**
     * @return the screen's width in pixels
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * @return the user's adaptive grid setting, on when never set
     */
    public static boolean isAdaptiveGrid(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adaptive_grid", true);
    }
}
