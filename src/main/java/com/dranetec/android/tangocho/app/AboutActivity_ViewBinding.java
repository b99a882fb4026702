/*
 * Wires the about screen's rate button to AboutActivity. The constructor finds
 * button_rate_this_app in the given view and sends its clicks to rateApp$app_prodRelease. unbind
 * removes that listener and drops both references, and a second unbind throws.
 */
package com.dranetec.android.tangocho.app;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dranetec.android.tangocho.R;

public final class AboutActivity_ViewBinding implements Unbinder {
  private AboutActivity target;

  private View viewRateThisApp;

  public AboutActivity_ViewBinding(final AboutActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.button_rate_this_app, "method 'rateApp$app_prodRelease'");
    viewRateThisApp = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.rateApp$app_prodRelease();
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    viewRateThisApp.setOnClickListener(null);
    viewRateThisApp = null;

  }
}
