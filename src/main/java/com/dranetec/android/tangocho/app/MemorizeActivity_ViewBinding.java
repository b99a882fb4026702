/*
 * Connects MemorizeActivity to its study screen. It binds mWordView and mTitleView as TextViews
 * and routes the word, word area, back, quit, memorized and weak-point controls to the activity's
 * handlers. Both the word text and the area around it call clickWord$app_prodRelease, so a tap on
 * either does the same thing. unbind nulls the two fields, detaches all six listeners, and throws
 * if called a second time.
 */
package com.dranetec.android.tangocho.app;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dranetec.android.tangocho.R;

public final class MemorizeActivity_ViewBinding implements Unbinder {
  private MemorizeActivity target;

  private View viewWord;

  private View viewBack;

  private View viewWordArea;

  private View viewQuit;

  private View viewMemorized;

  private View viewWeakPoint;

  public MemorizeActivity_ViewBinding(final MemorizeActivity target, View source) {
    this.target = target;

    View view;
    // The word view is looked up once and used twice: as the mWordView field, after castView
    // checks that it is a TextView, and as a click target.
    view = Utils.findRequiredView(source, R.id.word, "field 'mWordView' and method 'clickWord$app_prodRelease'");
    target.mWordView = Utils.castView(view, R.id.word, "field 'mWordView'", TextView.class);
    viewWord = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickWord$app_prodRelease();
      }
    });
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitleView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.button_back, "method 'back$app_prodRelease'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.back$app_prodRelease();
      }
    });
    // Taps on the surrounding area reach the same handler as taps on the word itself.
    view = Utils.findRequiredView(source, R.id.word_area, "method 'clickWord$app_prodRelease'");
    viewWordArea = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickWord$app_prodRelease();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_quit, "method 'confirmQuit$app_prodRelease'");
    viewQuit = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.confirmQuit$app_prodRelease();
      }
    });
    // Checkbox taps are delivered to the toggle handlers as plain clicks, not as checked-state
    // change callbacks.
    view = Utils.findRequiredView(source, R.id.checkbox_memorized, "method 'toggleMemorized$app_prodRelease'");
    viewMemorized = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toggleMemorized$app_prodRelease();
      }
    });
    view = Utils.findRequiredView(source, R.id.checkbox_weak_point, "method 'toggleWeakPoint$app_prodRelease'");
    viewWeakPoint = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toggleWeakPoint$app_prodRelease();
      }
    });
  }

  @Override
  public void unbind() {
    // The local copy lets the fields be cleared after this.target is nulled; a later unbind sees
    // null and throws.
    MemorizeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWordView = null;
    target.mTitleView = null;

    // Listeners are removed before the references are dropped, so the views no longer call into
    // the activity.
    viewWord.setOnClickListener(null);
    viewWord = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
    viewWordArea.setOnClickListener(null);
    viewWordArea = null;
    viewQuit.setOnClickListener(null);
    viewQuit = null;
    viewMemorized.setOnClickListener(null);
    viewMemorized = null;
    viewWeakPoint.setOnClickListener(null);
    viewWeakPoint = null;

  }
}
