// Stand-in for Google Drive (Metadata): the metadata of a file in the app folder.
// Part of a small local replacement for the Drive app folder: files live in a local directory; no network.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.SearchableMetadataField;

import java.util.Properties;

public class Metadata {

    private final DriveId driveId;
    private final Properties properties;

    Metadata(DriveId driveId, Properties properties) {
        this.driveId = driveId;
        this.properties = properties;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    /** The stored value of the field, or null when the file has none. */
    @SuppressWarnings("unchecked")
    public <T> T get(SearchableMetadataField<T> field) {
        return (T) properties.getProperty(field.getName());
    }
}
