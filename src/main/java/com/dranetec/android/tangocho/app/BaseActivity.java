/*
 * Shared base for the app's activities. It plays a horizontal cover animation when an activity
 * opens and the reverse pair when it finishes, unless a subclass turns transitions off. It also
 * offers helpers for dialogs, snackbars, colors, the action bar's home button and intent checks.
 * Every dialog helper stores the dialog it shows in one field, so dismissDialog and getDialog act
 * on the dialog last shown through these helpers or passed to setDialog. Confirmation dialogs hand
 * their positive click to a Kotlin function through PositiveClickListener.
 */
package com.dranetec.android.tangocho.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dranetec.android.tangocho.R;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Base Activity class to apply default behaviors.
 * <ul>
 * <li>Automatically creates and calls {@link MaterialDialog}#show().</li>
 * <li>Applies transition animation.</li>
 * </ul>
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Despite its name, this holds whichever dialog a helper last showed, not only progress
     * dialogs. A new dialog replaces the reference without dismissing the old one.
     */
    private MaterialDialog mProgressDialog;

    /**
     * This method determines if the activity transition is enabled or not.
     */
    protected boolean isTransitionEnabled() {
        // Subclasses return false to skip both the opening animation in onCreate and the closing
        // one in finish.
        return true;
    }

    /**
     * This apply default transition animation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This entry pair and the reversed pair in finish give matching open and close animations.
        if (isTransitionEnabled()) {
            overridePendingTransition(R.anim.transition_cover_horizontal_entry_next,
                    R.anim.transition_cover_horizontal_exit_prev);
        }
    }

    public final void showMessage(String msg) {
        showDialog(null, msg);
    }

    /**
     * Shows the progress dialog with the default processing message.
     */
    protected final void showProcessingDialog() {
        showProgressDialog(R.string.msg_processing);
    }

    /**
     * This automatically creates and shows an indeterminate, non-cancelable MaterialDialog.
     */
    protected final void showProgressDialog(int msgId) {
        // The dialog has no buttons and ignores back presses and outside taps. It stays up until
        // dismissDialog, or code holding it through getDialog, closes it.
        mProgressDialog =
                new MaterialDialog.Builder(this)
                        .content(msgId)
                        .progress(true, 0)
                        .autoDismiss(false)
                        .cancelable(false)
                        .canceledOnTouchOutside(false)
                        .show();

    }

    protected final void showYesNoDialog(
            int msg,
            Function2<Object, Object, Unit> callback
    ) {
        // Only the yes button gets a callback, which receives the dialog and the pressed action;
        // the no button has none.
        mProgressDialog = new MaterialDialog.Builder(this)
                .content(msg)
                .positiveText(android.R.string.yes)
                .negativeText(android.R.string.no)
                .onPositive(new PositiveClickListener(callback))
                .show();
    }

    protected final void showConfirmDialog(
            String msg,
            Function2<Object, Object, Unit> callback
    ) {
        // Works like the yes/no dialog but uses OK and Cancel labels and a literal message string.
        mProgressDialog = new MaterialDialog.Builder(this)
                .content(msg)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive(new PositiveClickListener(callback))
                .show();
    }

    protected final void showConfirmDialog(
            int msgId,
            Function2<Object, Object, Unit> callback
    ) {
        // Resource-id variant of the string confirmation dialog above.
        mProgressDialog = new MaterialDialog.Builder(this)
                .content(msgId)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive(new PositiveClickListener(callback))
                .show();
    }

    /**
     * showMessage calls this with a null title, so the dialog then has only content and an OK
     * button with no callback.
     */
    private final void showDialog(String title, String msg) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        if (title != null) {
            builder.title(title);
        }

        mProgressDialog =
                builder
                        .content(msg)
                        .positiveText(android.R.string.ok)
                        .show();
    }

    /**
     * Records a dialog that the caller has already shown as the current one.
     */
    protected final void showDialog(MaterialDialog dialog) {
        // Only records the dialog so that dismissDialog can close it later; it does not call show.
        setDialog(dialog);
    }

    public final void showSnackbar(int viewId, String msg) {
        // viewId must name a view in the current layout, because Snackbar.make needs a non-null
        // view to find a parent for the bar.
        Snackbar.make(findViewById(viewId), msg, Snackbar.LENGTH_SHORT).show();
    }

    public final void showSnackbar(int viewId, int msgId) {
        Snackbar.make(findViewById(viewId), msgId, Snackbar.LENGTH_SHORT).show();
    }

    protected final void dismissDialog() {
        // Dismisses only the latest stored dialog and leaves the reference in place, so getDialog
        // still returns it afterwards.
        MaterialDialog dialog = mProgressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    protected final int getResourceColor(int resId) {
        // Passing a null theme resolves the plain color resource without any theme attributes.
        return ResourcesCompat.getColor(getResources(), resId, null);
    }

    protected final void enableHomeButton() {
        // Does nothing when the activity has no support action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected final void disableHomeButton() {
        // Reverses enableHomeButton under the same null check.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    protected final MaterialDialog getDialog() {
        return this.mProgressDialog;
    }

    protected final void setDialog(MaterialDialog dialog) {
        this.mProgressDialog = dialog;
    }

    public final boolean canHandleIntent(Intent intent) {
        final PackageManager packageManager = getPackageManager();
        // Flags 0 asks for every activity that matches the intent. An empty list means no activity
        // would handle the intent, so callers can check this before calling startActivity.
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent, 0);

        return (list.size() > 0);
    }

    @Override
    public void finish() {
        // The animation override comes right after super.finish so that it applies to this closing
        // transition.
        super.finish();

        if (isTransitionEnabled()) {
            overridePendingTransition(R.anim.transition_cover_horizontal_entry_prev,
                    R.anim.transition_cover_horizontal_exit_next);
        }
    }
}
