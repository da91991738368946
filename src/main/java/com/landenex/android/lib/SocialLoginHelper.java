/*
 * Runs Facebook and Google sign-in for an activity and reports each outcome to the web page by
 * running a handleUEMessage(...) script through the library reached via the LoginHost. Both flows
 * first check that the SDK is supported and reuse an unexpired cached token or account. Only when
 * none is cached do they launch the provider's interactive login. Facebook results arrive through
 * the callback registered on callbackManager. Google results arrive as an activity result under
 * GOOGLE_SIGN_IN_CODE. A success carries the token under accessToken; a failure carries an error
 * code string as its message.
 */
package com.landenex.android.lib;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.LoginTargetApp;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.landenex.android.share.utils.landenexClassTools;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexTools;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.UUID;

class SocialLoginHelper {
    /**
     * Random nonce created once per helper and passed to every Facebook logIn call made by this
     * instance.
     */
    String loginNonce = UUID.randomUUID().toString();
    /**
     * Null until the first interactive Facebook login. The Facebook SDK only fires the registered
     * callback when activity results are forwarded to this manager.
     */
    CallbackManager callbackManager;
    private Activity activity;
    private LoginHost listener;

    public SocialLoginHelper() {}
    /**
     * Use this factory rather than the no-arg constructor, which leaves activity and listener
     * null; with a null listener every notify call only logs.
     */
    public static SocialLoginHelper create(Activity activity, LoginHost listener) {
        SocialLoginHelper helper = new SocialLoginHelper();
        helper.activity = activity;
        helper.listener = listener;
        return helper;
    }
    private static void onGoogleSignOutComplete(Task task) {

    }

    /**
     * Sets message to "succeed" and passes the JSON as a template-literal argument; for example
     * google with token t yields
     * handleUEMessage(`{...,"loginType":"google","message":"succeed","data":{"accessToken":"t"}}`).
     */
    public void notifyLoginSuccess(final String loginType, final Hashtable<String, String> data)
    {
        LoginResultMessage resultMessage = new LoginResultMessage();
        resultMessage.loginType = loginType;
        resultMessage.message = "succeed";
        resultMessage.data = data;
        landenexLog.i("otherLoginSuccess, " + loginType);

        final String message = "handleUEMessage(`" + resultMessage.toString() + "`)";
        // The cast is unchecked, so a LoginHost of any other class throws ClassCastException here.
        if (listener != null) {
            ((landenexLib.LoginHostImpl)listener).lib.executeJavaScript(message);
        }
    }
    /**
     * Delivered the same way as a success, but data stays null, so the JSON has no data key and
     * the error code becomes the message.
     */
    public void notifyLoginFailure(final String loginType, final String error) {
        //通知js端结果
        LoginResultMessage resultMessage = new LoginResultMessage();
        resultMessage.loginType = loginType;
        resultMessage.message = error;
        landenexLog.i("otherLoginFailed, " + loginType + "," + error);
        final String message = "handleUEMessage(`" + resultMessage.toString() + "`)";
        if (listener != null) {
            ((landenexLib.LoginHostImpl)listener).lib.executeJavaScript(message);
        }
    }

    public void loginWithFacebook() {
        if(!landenexClassTools.isSupportFB()) {
            notifyLoginFailure("facebook", "facebook_login_unsupported");
            return;
        }

        // An unexpired cached token is reported at once, without showing any login UI.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            handleFacebookToken(accessToken);
        }
        else
        {
            // The callback and LoginManager settings are set up only on this helper's first
            // interactive login; later calls reuse them.
            if(callbackManager == null) {
                //Facebook OAuth Callback
                callbackManager = CallbackManager.Factory.create();
                //注册Facebook OAuth 回调
                LoginManager loginManager = LoginManager.getInstance();
                //The callback manager handling the response
                loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        handleFacebookToken(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        notifyLoginFailure("facebook", "facebook_login_cancel");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        if(e != null) {
                            landenexLog.e(e);
                        }
                        notifyLoginFailure("facebook", "facebook_login_error");
                    }
                });
                // These settings go on the process-wide LoginManager singleton, so they also apply
                // to any other Facebook login made in the app.
                loginManager.setDefaultAudience(DefaultAudience.ONLY_ME);
                loginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
                loginManager.setLoginTargetApp(LoginTargetApp.FACEBOOK);
                loginManager.setAuthType("rerequest");
                loginManager.setFamilyLogin(false);
                loginManager.setShouldSkipAccountDeduplication(false);
                loginManager.setMessengerPageId(null);
                loginManager.setResetMessengerState(false);
            }

            // Clears the current session before logIn, so the expired token found above is not
            // carried into the new login, which asks for the email permission and sends
            // loginNonce.
            LoginManager.getInstance().logOut();
            LoginManager.getInstance().logIn(activity, Arrays.asList("email"), loginNonce);
        }
    }
    /**
     * accessToken must be non-null; an empty token string is reported as
     * facebook_login_get_token_failed instead of a success.
     */
    public void handleFacebookToken(AccessToken accessToken) {
        String token = accessToken.getToken();
        if(TextUtils.isEmpty(token)){
            notifyLoginFailure("facebook", "facebook_login_get_token_failed");
        }else{
            Hashtable<String, String> data = new Hashtable<String, String>();
            data.put("accessToken", token);
            notifyLoginSuccess("facebook", data);
        }
    }

    /**
     * The ID token is present only when requestIdToken was set at sign-in; a null or empty one is
     * reported as google_login_get_token_failed.
     */
    public void handleGoogleAccount(GoogleSignInAccount account) {
        String token = account.getIdToken();
        if(TextUtils.isEmpty(token)){
            notifyLoginFailure("google", "google_login_get_token_failed");
        }else{
            final Hashtable<String, String> data = new Hashtable<String, String>();
            data.put("accessToken", token);
            notifyLoginSuccess("google", data);
        }
    }
    public void loginWithGoogle() {
        if(!landenexClassTools.isSupportGoogleLogin()) {
            notifyLoginFailure("google", "google_login_unsupported");
            return;
        }

        // The web client ID is read from application meta-data; without it no ID token can be
        // requested, so the flow stops early with google_login_developer_error.
        String webClientId = landenexTools.getApplicationMetaValue(activity, "com.landenex.android.GoogleOAuthId");
        if (webClientId == null || webClientId.isEmpty()) {
            notifyLoginFailure("google", "google_login_developer_error");
            return;
        }

        // A still-valid account from an earlier sign-in is reported without showing the account
        // chooser.
        GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(activity);
        if (lastAccount != null && !lastAccount.isExpired()) {
            handleGoogleAccount(lastAccount);
            return;
        }

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId)
                .requestEmail()
                .build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(activity, gso);
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // The chosen account comes back in the activity's result under GOOGLE_SIGN_IN_CODE; this
        // method does not wait for it.
        activity.startActivityForResult(signInIntent, landenexLib.GOOGLE_SIGN_IN_CODE);
    }

    /**
     * Returns silently when Play services are unavailable or the client ID is missing. It builds
     * the same options as loginWithGoogle, and completion goes to onGoogleSignOutComplete, which
     * takes no action.
     */
    public void signOutGoogle(){
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if(result != ConnectionResult.SUCCESS){
            return;
        }

        String webClientId = landenexTools.getApplicationMetaValue(activity, "com.landenex.android.GoogleOAuthId");
        if (webClientId == null || webClientId.isEmpty()) {
            return;
        }

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId)
                .requestEmail()
                .build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(activity, gso);
        googleSignInClient.signOut().addOnCompleteListener(task -> onGoogleSignOutComplete(task));
    }
}
