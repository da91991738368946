/*
 * Adapts the shared auth-channel interface to a Facebook helper. init creates the helper once, for
 * the first Activity it receives, and ignores the config string. Login, logout and activity
 * results are then forwarded to that helper, so init must run before any of them.
 */
package com.landenex.android.channel.facebook;

import android.app.Activity;
import android.content.Intent;

import com.landenex.android.share.IsnsdkAuthChannel;
import com.landenex.android.share.callback.IAuthCallback;

import java.io.IOException;

public class landenexAuthChannel implements IsnsdkAuthChannel {
	@Override
	public void init(Activity activity, String channelCfgJson) {
		if (authHelper == null) {
			authHelper = new FacebookAuthHelper(activity);
		}
	}

	@Override
	public void login(IAuthCallback authCallback) throws IOException {
		authHelper.facebookLogin(authCallback);
	}

	@Override
	public void logout(IAuthCallback authCallback) {
		// The callback is not used here, so the caller gets no completion notice from this method.
		authHelper.facebookLogout();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		authHelper.onActivityResult(requestCode, resultCode, data);
	}

	FacebookAuthHelper authHelper;

}
