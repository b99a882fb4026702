// Stand-in for Google Drive (Filter): one condition of a query.
// Part of a small local replacement for the Drive app folder; no network.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {

    /** The stand-in's own check (the real Filter is evaluated by the Drive service). */
    boolean matches(Metadata metadata);
}
