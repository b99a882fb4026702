// Stand-in for Google Drive (DriveFile): a file in the app folder.
// Part of a small local replacement for the Drive app folder: files live in a local directory; no network.
package com.google.android.gms.drive;

public class DriveFile {

    /** Same value as ParcelFileDescriptor.MODE_READ_ONLY, as in the real API. */
    public static final int MODE_READ_ONLY = 268435456;

    final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }
}
