/*
 * Stand-in for the Facebook SDK's CallbackManager: turns the sign-in activity's result into the
 * login callback. The result's string extras: "access_token" (required for success), "user_id"
 * (the me-request's answer, optional) and "expires_in" (seconds, 60 days when absent).
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
	public static final String EXTRA_TOKEN = "access_token";
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_EXPIRES_IN = "expires_in";

	public FacebookCallback<LoginResult> loginCallback;

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	/**
	 * Returns nothing here, while the SDK's onActivityResult returns whether the request code was
	 * handled.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != LoginManager.REQUEST_CODE || loginCallback == null)
			return;
		String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
		if (resultCode == Activity.RESULT_OK && token != null) {
			String expiresIn = data.getStringExtra(EXTRA_EXPIRES_IN);
			long seconds = expiresIn == null ? 60L * 24 * 3600 : Long.parseLong(expiresIn);
			AccessToken accessToken = new AccessToken(token, data.getStringExtra(EXTRA_USER_ID), System.currentTimeMillis() + seconds * 1000);
			AccessToken.setCurrentAccessToken(accessToken);
			loginCallback.onSuccess(new LoginResult(accessToken));
		} else if (resultCode == Activity.RESULT_CANCELED) {
			loginCallback.onCancel();
		} else {
			loginCallback.onError(new FacebookException("sign-in failed with result " + resultCode));
		}
	}
}
