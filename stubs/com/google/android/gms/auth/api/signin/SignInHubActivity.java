// Stand-in for Google Sign-In's sign-in screen: plain, no network, shows nothing. It signs in the
// one local account, records it for GoogleSignIn.getLastSignedInAccount and answers RESULT_OK.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.os.Bundle;

public class SignInHubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignIn.recordSignIn(this);
        setResult(RESULT_OK);
        finish();
    }
}
