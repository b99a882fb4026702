/*
 * Connects EditWordActivity to its layout. The constructor stores the word and meaning input
 * layouts in the activity's fields. It routes the save, save-and-next and cancel buttons to
 * saveWordAndFinish$app_prodRelease, saveWordAndNext$app_prodRelease and
 * checkChangeAndFinish$app_prodRelease. Each lookup requires the view to exist, and the field
 * lookups also require the stated type. unbind clears the activity's fields and every listener so
 * the views stop calling into the activity, and it throws if called twice.
 */
package com.dranetec.android.tangocho.app;

import android.support.design.widget.TextInputLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dranetec.android.tangocho.R;

public final class EditWordActivity_ViewBinding implements Unbinder {
  private EditWordActivity target;

  private View viewSave;

  private View viewSaveAndNext;

  private View viewCancel;

  public EditWordActivity_ViewBinding(final EditWordActivity target, View source) {
    this.target = target;

    View view;
    // These fields are only valid between this constructor and unbind, which sets them back to
    // null.
    target.mTextInputLayoutWord = Utils.findRequiredViewAsType(source, R.id.input_layout_word, "field 'mTextInputLayoutWord'", TextInputLayout.class);
    target.mTextInputLayoutMeaning = Utils.findRequiredViewAsType(source, R.id.input_layout_meaning, "field 'mTextInputLayoutMeaning'", TextInputLayout.class);
    view = Utils.findRequiredView(source, R.id.button_save, "method 'saveWordAndFinish$app_prodRelease'");
    viewSave = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.saveWordAndFinish$app_prodRelease();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_save_and_next, "method 'saveWordAndNext$app_prodRelease'");
    viewSaveAndNext = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.saveWordAndNext$app_prodRelease();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_cancel, "method 'checkChangeAndFinish$app_prodRelease'");
    viewCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.checkChangeAndFinish$app_prodRelease();
      }
    });
  }

  @Override
  public void unbind() {
    // The local copy keeps the target usable for clearing its fields after this.target is nulled
    // to mark the binding spent.
    EditWordActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTextInputLayoutWord = null;
    target.mTextInputLayoutMeaning = null;

    viewSave.setOnClickListener(null);
    viewSave = null;
    viewSaveAndNext.setOnClickListener(null);
    viewSaveAndNext = null;
    viewCancel.setOnClickListener(null);
    viewCancel = null;

  }
}
