package com.ralravel.zalo.zalosdk.oauth;

import android.content.Context;

/** Login outcomes; every method does nothing, callers override what they need. */
public class OAuthCompleteListener {
	public void onGetOAuthComplete(long uId, String oauthCode, String channel) {
	}

	public void onAuthenError(int errorCode) {
	}

	/**
	 * Forwards to the one-argument form, so overriding either hears errors. An override of this
	 * one that skips super leaves the other unheard.
	 */
	public void onAuthenError(int errorCode, String message) {
		onAuthenError(errorCode);
	}

	public void onZaloNotInstalled(Context context) {
	}

	public void onZaloOutOfDate(Context context) {
	}

	public void onGetPermissionData(int requestCode) {
	}

	/**
	 * ZaloOAuth calls this in pairs with onFinishLoading around each server request.
	 */
	public void onStartLoading() {
	}

	public void onFinishLoading() {
	}
}
