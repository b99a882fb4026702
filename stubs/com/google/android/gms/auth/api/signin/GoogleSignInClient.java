// Stand-in for Google Sign-In (GoogleSignInClient): plain, no network; signs in one local account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public final class GoogleSignInClient {

    private final Activity activity;

    GoogleSignInClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * The intent for startActivityForResult: it opens the stand-in's SignInHubActivity, which
     * records the local account and answers RESULT_OK.
     */
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .setClass(activity, SignInHubActivity.class);
    }
}
