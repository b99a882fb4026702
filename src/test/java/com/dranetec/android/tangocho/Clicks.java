package com.dranetec.android.tangocho;

import butterknife.internal.DebouncingOnClickListener;

import java.lang.reflect.Field;

/**
 * ButterKnife ignores a click until the previous one's re-enabling post has run on the main looper.
 * A test that ends before that post runs leaves clicks off for the next test in the same sandbox, so
 * tests that click bound views turn them on first.
 */
public final class Clicks {

    public static void enable() throws Exception {
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
    }
}
