// Stand-in for Google Drive (DriveClient): the app uses none of its members.
// Part of a small local replacement for the Drive app folder: files live in a local directory; no network.
package com.google.android.gms.drive;

public class DriveClient {

    DriveClient() {
    }
}
