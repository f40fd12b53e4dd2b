/*
 * Stand-in for the Facebook SDK's LoginManager. Signing in starts the sign-in service, an activity
 * named by the action ACTION_SIGN_IN, for result; CallbackManager handles the answer.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
	public static final String ACTION_SIGN_IN = "com.facebook.login.SIGN_IN";
	public static final int REQUEST_CODE = 0xFB01;
	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		callbackManager.loginCallback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Intent intent = new Intent(ACTION_SIGN_IN);
		intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * Clears only the token, while the SDK's logOut also clears the current Profile.
	 */
	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
