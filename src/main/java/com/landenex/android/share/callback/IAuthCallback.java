/*
 * Receives the outcome of login and logout, each tagged with its login way.
 */
package com.landenex.android.share.callback;

import java.util.Map;

public interface IAuthCallback {

    void onLoginSucceed(String loginWay, Map params);

    void onLoginFailed(String loginWay, String error);

    void onLogoutSucceed(String loginWay);

}
