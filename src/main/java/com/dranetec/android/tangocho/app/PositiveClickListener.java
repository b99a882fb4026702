/*
 * Adapts a Kotlin two-argument function to MaterialDialog's single-button callback for the
 * confirmation dialogs in BaseActivity.
 */
package com.dranetec.android.tangocho.app;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.jvm.functions.Function2;

/**
 * Forwards a dialog button click to the given function.
 */
final class PositiveClickListener implements MaterialDialog.SingleButtonCallback {
    private final Function2 onPositive;

    PositiveClickListener(Function2 onPositive) {
        this.onPositive = onPositive;
    }

    @Override
    public final void onClick(MaterialDialog dialog, DialogAction which) {
        // The function receives the dialog and the pressed action, and its return value is
        // discarded.
        onPositive.invoke(dialog, which);
    }
}
