/*
 * Forwards login and logout, with their callbacks, to a Google sign-in helper that init creates
 * once for the first Activity. The cfg string is not read.
 */
package com.landenex.android.channel.googleauth;

import android.app.Activity;
import android.content.Intent;

import com.landenex.android.share.IsnsdkAuthChannel;
import com.landenex.android.share.callback.IAuthCallback;

public class landenexAuthChannel implements IsnsdkAuthChannel {
	@Override
	public void init(Activity activity, String cfg) {
		if (authHelper == null) {
			authHelper = new GoogleAuthV2Helper(activity);
		}
	}

	@Override
	public void login(IAuthCallback authCallback) {
		authHelper.googleLogin(authCallback);
	}

	@Override
	public void logout(IAuthCallback authCallback) {
		authHelper.googleLogout(authCallback);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	GoogleAuthV2Helper authHelper;
}
