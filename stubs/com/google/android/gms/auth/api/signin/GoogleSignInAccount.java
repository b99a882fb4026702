// Stand-in for Google Sign-In (GoogleSignInAccount): plain, no network; the one local account.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

    GoogleSignInAccount() {
    }
}
