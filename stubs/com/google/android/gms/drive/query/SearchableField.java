// Stand-in for Google Drive (SearchableField): the fields a query can filter on.
// Part of a small local replacement for the Drive app folder; no network.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.metadata.SearchableMetadataField;

public class SearchableField {

    public static final SearchableMetadataField<String> TITLE = new SearchableMetadataField<String>() {
        @Override
        public String getName() {
            return "title";
        }
    };

    private SearchableField() {
    }
}
