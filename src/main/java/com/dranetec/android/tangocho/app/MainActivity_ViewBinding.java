/*
 * Connects MainActivity to its layout by filling mListView with the RecyclerView and routing four
 * buttons to the activity. button_start calls startMemorize$app_prodRelease and button_create
 * calls editNewWordbook$app_prodRelease. Both button_add and button_add_word call
 * addWord$app_prodRelease. unbind nulls mListView, detaches all four listeners, and throws if the
 * binding was already cleared.
 */
package com.dranetec.android.tangocho.app;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dranetec.android.tangocho.R;

public final class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View viewStart;

  private View viewAdd;

  private View viewAddWord;

  private View viewCreate;

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    target.mListView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mListView'", RecyclerView.class);
    // Each click goes through a debouncing listener, which drops repeat taps that arrive in quick
    // succession.
    view = Utils.findRequiredView(source, R.id.button_start, "method 'startMemorize$app_prodRelease'");
    viewStart = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.startMemorize$app_prodRelease();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_add, "method 'addWord$app_prodRelease'");
    viewAdd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addWord$app_prodRelease();
      }
    });
    // This second button is bound to the same handler, so either button adds a word. Each button
    // keeps its own field so unbind can detach both.
    view = Utils.findRequiredView(source, R.id.button_add_word, "method 'addWord$app_prodRelease'");
    viewAddWord = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addWord$app_prodRelease();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_create, "method 'editNewWordbook$app_prodRelease'");
    viewCreate = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.editNewWordbook$app_prodRelease();
      }
    });
  }

  @Override
  public void unbind() {
    // Held locally because this.target is cleared first, which marks the binding spent before any
    // teardown.
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;

    viewStart.setOnClickListener(null);
    viewStart = null;
    viewAdd.setOnClickListener(null);
    viewAdd = null;
    viewAddWord.setOnClickListener(null);
    viewAddWord = null;
    viewCreate.setOnClickListener(null);
    viewCreate = null;

  }
}
