/*
 * Reads this app's version name and version code from the package manager through one shared
 * instance created in the static block.
 */
package com.dranetec.android.tangocho.support;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Version information of this app.
 */
public final class AppVersionInfo {

    public static final AppVersionInfo instance;

    public final String getVersionName(Context context) {

        PackageManager packageManager = context.getPackageManager();
        String versionName;
        try {
            versionName = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, an empty name is returned instead of letting the
            // exception escape.
            versionName = "";
        }
        return versionName;
    }

    public final int getVersionCode(Context context) {

        PackageManager packageManager = context.getPackageManager();
        // Starts at 0, which is returned unchanged when the lookup fails.
        int versionCode = 0;
        try {
            versionCode = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    private AppVersionInfo() {
    }

    static {
        instance = new AppVersionInfo();
    }
}
