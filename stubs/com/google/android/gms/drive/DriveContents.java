// Stand-in for Google Drive (DriveContents): the contents of a file, opened for reading, or new
// contents to write (kept in memory until createFile stores them).
// Part of a small local replacement for the Drive app folder: files live in a local directory; no network.
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {

    private final InputStream inputStream;
    private final ByteArrayOutputStream outputStream;

    DriveContents(InputStream inputStream, ByteArrayOutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    public InputStream getInputStream() {
        if (inputStream == null) {
            throw new IllegalStateException("These contents are not open for reading.");
        }
        return inputStream;
    }

    public OutputStream getOutputStream() {
        if (outputStream == null) {
            throw new IllegalStateException("These contents are not open for writing.");
        }
        return outputStream;
    }

    /** What was written so far; null for contents opened for reading. */
    byte[] writtenBytes() {
        return outputStream == null ? null : outputStream.toByteArray();
    }
}
