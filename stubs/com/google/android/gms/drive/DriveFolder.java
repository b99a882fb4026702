// Stand-in for Google Drive (DriveFolder): a folder, here a local directory.
// Part of a small local replacement for the Drive app folder: files live in a local directory; no network.
package com.google.android.gms.drive;

import java.io.File;

public class DriveFolder {

    final File directory;

    DriveFolder(File directory) {
        this.directory = directory;
    }
}
