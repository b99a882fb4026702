// Stand-in for Google Sign-In (GoogleSignIn): plain, no network. There is one local account; it
// counts as signed in once the stand-in's sign-in activity has finished with RESULT_OK.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public final class GoogleSignIn {

    /** Where the sign-in activity records the local account (the real library keeps it there too). */
    private static final String PREFERENCES = "com.google.android.gms.signin";
    private static final String KEY_SIGNED_IN = "signedIn";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    /** The local account once a sign-in has succeeded, else null. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        if (!preferences(context).getBoolean(KEY_SIGNED_IN, false)) {
            return null;
        }
        return new GoogleSignInAccount();
    }

    /** Called by the stand-in's sign-in activity when it succeeds. */
    static void recordSignIn(Context context) {
        preferences(context).edit().putBoolean(KEY_SIGNED_IN, true).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
