/*
 * Builds the File for the backup XML by picking a storage directory by API level and appending a
 * fixed file name; callers go through the shared instance.
 */
package com.dranetec.android.tangocho.support;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Locates the simplewordbook.xml file in external storage.
 */
public final class BackupFileLocator {

    public static final BackupFileLocator instance;

    private BackupFileLocator() {
    }

    private final File getStorageDirectory(Context context) {

        // From API 19 on, the app-specific external files directory is used; older devices fall
        // back to the root of external storage.
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
            return context.getExternalFilesDir(null);
        }
        return Environment.getExternalStorageDirectory();
    }

    public final File getBackupFile(Context context) {

        File storageDirectory = BackupFileLocator.instance.getStorageDirectory(context);

        return new File(storageDirectory, "simplewordbook.xml");
    }

    static {
        instance = new BackupFileLocator();
    }
}
