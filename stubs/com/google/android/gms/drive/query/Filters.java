// Stand-in for Google Drive (Filters): builds query conditions.
// Part of a small local replacement for the Drive app folder; no network.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.SearchableMetadataField;

public class Filters {

    private Filters() {
    }

    /** Matches files whose field equals the value. */
    public static <T> Filter eq(final SearchableMetadataField<T> field, final T value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                return value.equals(metadata.get(field));
            }
        };
    }
}
