/*
 * Gives each data-access subclass one Android Context, fixed at construction and read through a
 * final getter.
 */
package com.dranetec.android.tangocho.dao;

import android.content.Context;

public abstract class BaseDao {
    private final Context context;

    public BaseDao(Context context) {
        this.context = context;
    }

    public final Context getContext() {
        return context;
    }
}
