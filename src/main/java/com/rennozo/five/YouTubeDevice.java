/*
 * Decides whether the TV layout should be used, checking the UI mode first, then leanback or
 * television features, and finally, on devices without touch input, a saved layout option.
 */
package com.rennozo.five;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

final class YouTubeDevice {
    static boolean television(Context context) {
        Configuration config = context.getResources().getConfiguration();
        UiModeManager ui = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Both the resource configuration and UiModeManager are checked, and either one reporting
        // television is enough.
        if ((config.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
                || ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) return true;
        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)) return true;
        // Touch is assumed if the configuration reports a touchscreen type or the touchscreen
        // feature is declared.
        boolean touch = config.touchscreen != Configuration.TOUCHSCREEN_NOTOUCH
                && config.touchscreen != Configuration.TOUCHSCREEN_UNDEFINED
            || pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        // Devices without touch follow the saved layout option, which defaults to TV.
        return !touch && !"phone".equals(context.getSharedPreferences("five_options", Context.MODE_PRIVATE).getString("layout", "tv"));
    }
}
