// Stand-in for Google Drive (SearchableMetadataField): a metadata field a query can filter on.
// Part of a small local replacement for the Drive app folder; no network.
package com.google.android.gms.drive.metadata;

public interface SearchableMetadataField<T> {

    /** The key the field is stored under in a file's metadata. */
    String getName();
}
