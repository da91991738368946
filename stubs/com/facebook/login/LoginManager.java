/** Stand-in for Facebook's LoginManager (stubs/): logIn asks the host with ACTION_LOGIN. */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    /** The login request; extras "permissions", "nonce" and one per setter, named after it. */
    public static final String ACTION_LOGIN = "stub.facebook.login.LOGIN";
    public static final int REQUEST_CODE = 0xFACE;
    /** The token an OK answer carries. */
    public static final String EXTRA_ACCESS_TOKEN = "accessToken";

    private static final LoginManager INSTANCE = new LoginManager();

    private final Bundle settings = new Bundle();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setLoginCallback(callback);
    }

    public void setDefaultAudience(DefaultAudience defaultAudience) {
        settings.putString("defaultAudience", String.valueOf(defaultAudience));
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
        settings.putString("loginBehavior", String.valueOf(loginBehavior));
    }

    public void setLoginTargetApp(LoginTargetApp loginTargetApp) {
        settings.putString("loginTargetApp", String.valueOf(loginTargetApp));
    }

    public void setAuthType(String authType) {
        settings.putString("authType", authType);
    }

    public void setFamilyLogin(boolean familyLogin) {
        settings.putBoolean("familyLogin", familyLogin);
    }

    public void setShouldSkipAccountDeduplication(boolean shouldSkipAccountDeduplication) {
        settings.putBoolean("shouldSkipAccountDeduplication", shouldSkipAccountDeduplication);
    }

    public void setMessengerPageId(String messengerPageId) {
        settings.putString("messengerPageId", messengerPageId);
    }

    public void setResetMessengerState(boolean resetMessengerState) {
        settings.putBoolean("resetMessengerState", resetMessengerState);
    }

    /**
     * Hands the stored settings, permissions and nonce to whatever activity handles ACTION_LOGIN
     * instead of starting the Facebook login.
     */
    public void logIn(Activity activity, Collection<String> permissions, String nonce) {
        Intent intent = new Intent(ACTION_LOGIN).putExtras(settings)
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions))
                .putExtra("nonce", nonce);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Clears only the current access token; the real logOut also clears the current profile and
     * authentication token.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
