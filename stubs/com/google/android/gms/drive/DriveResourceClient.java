// Stand-in for Google Drive (DriveResourceClient): a small working replacement for the app folder.
// Part of a small local replacement for the Drive app folder: files live in a local directory; no network.
// Each file is <id>.content (its bytes) and <id>.properties (its metadata: title, mime type, starred);
// ids count up from 1. Every call does its work at once and answers with a completed
// com.google.android.gms.tasks Task: the result, or the failure as a failed Task.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DriveResourceClient {

    private static final String CONTENT = ".content";
    private static final String PROPERTIES = ".properties";

    private final File appFolder;

    DriveResourceClient(Context context) {
        appFolder = new File(context.getFilesDir(), "drive-appfolder");
    }

    public Task<DriveFolder> getAppFolder() {
        if (!appFolder.isDirectory() && !appFolder.mkdirs()) {
            return Tasks.forException(new IOException("Cannot create the app folder " + appFolder));
        }
        return Tasks.forResult(new DriveFolder(appFolder));
    }

    /** New, empty contents to write; createFile stores them. */
    public Task<DriveContents> createContents() {
        return Tasks.forResult(new DriveContents(null, new ByteArrayOutputStream()));
    }

    /** Stores the contents as a new file with the given metadata in the folder. */
    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) {
        byte[] bytes = contents.writtenBytes();
        if (bytes == null) {
            return Tasks.forException(new IllegalArgumentException("The contents were not created for writing."));
        }
        try {
            String id = String.valueOf(lastId(parent.directory) + 1);
            OutputStream contentStream = new FileOutputStream(new File(parent.directory, id + CONTENT));
            try {
                contentStream.write(bytes);
            } finally {
                contentStream.close();
            }
            // The metadata is written last: a file counts as present only once it has its metadata.
            OutputStream propertiesStream = new FileOutputStream(new File(parent.directory, id + PROPERTIES));
            try {
                changeSet.properties.store(propertiesStream, null);
            } finally {
                propertiesStream.close();
            }
            return Tasks.forResult(new DriveFile(new DriveId(id)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** The files of the app folder that match the query, the newest first. */
    public Task<MetadataBuffer> query(Query query) {
        Filter filter = query.getFilter();
        List<Metadata> found = new ArrayList<>();
        try {
            for (long id = lastId(appFolder); id > 0; id--) {
                File propertiesFile = new File(appFolder, id + PROPERTIES);
                if (!propertiesFile.isFile()) {
                    continue;
                }
                Properties properties = new Properties();
                InputStream stream = new FileInputStream(propertiesFile);
                try {
                    properties.load(stream);
                } finally {
                    stream.close();
                }
                Metadata metadata = new Metadata(new DriveId(String.valueOf(id)), properties);
                if (filter.matches(metadata)) {
                    found.add(metadata);
                }
            }
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new MetadataBuffer(found));
    }

    /** Opens a file of the app folder; this stand-in opens files for reading only. */
    public Task<DriveContents> openFile(DriveFile file, int openMode) {
        if (openMode != DriveFile.MODE_READ_ONLY) {
            return Tasks.forException(new IllegalArgumentException("This stand-in opens files with MODE_READ_ONLY only."));
        }
        try {
            InputStream stream = new FileInputStream(new File(appFolder, file.driveId.resourceId + CONTENT));
            return Tasks.forResult(new DriveContents(stream, null));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** The highest id used in the folder, 0 when it holds no file. */
    private static long lastId(File folder) {
        long last = 0;
        String[] names = folder.list();
        if (names == null) {
            return last;
        }
        for (String name : names) {
            int dot = name.indexOf('.');
            try {
                last = Math.max(last, Long.parseLong(dot < 0 ? name : name.substring(0, dot)));
            } catch (NumberFormatException e) {
                // Not one of this stand-in's files.
            }
        }
        return last;
    }
}
