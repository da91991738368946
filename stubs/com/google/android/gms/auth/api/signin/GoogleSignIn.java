/** Stand-in for Google Sign-In's GoogleSignIn (stubs/): the host answers ACTION_SIGN_IN with extras. */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    /** The sign-in request, with the options as extras. */
    public static final String ACTION_SIGN_IN = "stub.google.signin.SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    public static final String EXTRA_REQUEST_EMAIL = "requestEmail";
    /** The host's answer: the account. */
    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final String EXTRA_EMAIL = "email";
    /** ApiException status when the answer carries no id token. */
    public static final int STATUS_CANCELED = 16;

    static volatile GoogleSignInAccount lastAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null) {
            return Task.forException(new ApiException(STATUS_CANCELED));
        }
        lastAccount = new GoogleSignInAccount(idToken, data.getStringExtra(EXTRA_EMAIL));
        return Task.forResult(lastAccount);
    }
}
