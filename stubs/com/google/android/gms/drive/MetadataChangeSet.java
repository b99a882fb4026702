// Stand-in for Google Drive (MetadataChangeSet): the metadata of a new file.
// Part of a small local replacement for the Drive app folder: files live in a local directory; no network.
package com.google.android.gms.drive;

import java.util.Properties;

public class MetadataChangeSet {

    final Properties properties;

    private MetadataChangeSet(Properties properties) {
        this.properties = properties;
    }

    public static class Builder {

        private final Properties properties = new Properties();

        public Builder setTitle(String title) {
            properties.setProperty("title", title);
            return this;
        }

        public Builder setMimeType(String mimeType) {
            properties.setProperty("mimeType", mimeType);
            return this;
        }

        public Builder setStarred(boolean starred) {
            properties.setProperty("starred", String.valueOf(starred));
            return this;
        }

        public MetadataChangeSet build() {
            Properties copy = new Properties();
            copy.putAll(properties);
            return new MetadataChangeSet(copy);
        }
    }
}
