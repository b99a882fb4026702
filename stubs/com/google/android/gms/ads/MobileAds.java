// Stand-in for Google Mobile Ads (MobileAds): plain, shows nothing, no network.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    /** There is no ad service to start; the stand-in has nothing to set up. */
    public static void initialize(Context context, String applicationCode) {
    }
}
