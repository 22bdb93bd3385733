package com.rennozo.five;

import android.content.Context;
import android.content.pm.PackageInfo;

/** The installed package's version code and name, as the manifest gives them. */
final class BuildInfo {
    private BuildInfo() {}

    static int code(Context context) {
        PackageInfo info = info(context);
        return info == null ? 0 : info.versionCode;
    }

    static String version(Context context) {
        PackageInfo info = info(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo info(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
