package com.ralravel.zalo.zalosdk.oauth;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * The Zalo login: through the Zalo app when it is installed (started for result), else through
 * the web login dialog. Either way the code, uid and name are stored under channel ZALO.
 */
public class Authenticator implements ZaloWebLoginGateway.WebLoginCallback {
	static final String ZALO_PACKAGE = "com.zing.zalo";
	static final String ZALO_LOGIN_ACTION = "com.zing.zalo.intent.action.LOGIN";
	/**
	 * ZaloOAuth.onActivityResult sends results with this request code here and all others to
	 * Facebook.
	 */
	static final int ZALO_LOGIN_REQUEST = 64725;
	/** The Zalo app's result was a cancel. */
	static final int ERROR_CANCELLED = -1111;

	private OAuthCompleteListener listener = new OAuthCompleteListener();

	public OAuthCompleteListener getOAuthCompleteListener() {
		return listener;
	}

	void authenticate(Activity activity, OAuthCompleteListener listener) {
		// Replaces the listener, so both the app result and the web result reach the latest
		// caller.
		this.listener = listener;
		if (isZaloInstalled(activity)) {
			Intent intent = new Intent(ZALO_LOGIN_ACTION);
			intent.setPackage(ZALO_PACKAGE);
			intent.putExtra("app_id", ZaloOAuth.Instance.getAppID());
			intent.putExtra("sign_key", Utilities.getApplicationHashKey(activity));
			intent.putExtra("pkg_name", Utilities.getApplicationPackageName(activity));
			activity.startActivityForResult(intent, ZALO_LOGIN_REQUEST);
		} else {
			// This listener is called before the web dialog opens.
			listener.onZaloNotInstalled(activity);
			new ZaloWebLoginGateway(activity, this).show();
		}
	}

	private boolean isZaloInstalled(Activity activity) {
		try {
			activity.getPackageManager().getPackageInfo(ZALO_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The Zalo app's answer: extras uid, code, display_name, or error. */
	void onActivityResult(Activity activity, int resultCode, Intent data) {
		// Any non-OK result or a missing extras bundle counts as a cancel.
		if (resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null) {
			listener.onAuthenError(ERROR_CANCELLED, "");
			return;
		}
		int error = 0;
		long uid = 0;
		try {
			// An "error" extra wins, and uid is read only without it. A non-numeric value, or a
			// missing uid (which reads as "null"), becomes ERROR_CANCELLED.
			Object e = data.getExtras().get("error");
			if (e != null) {
				error = Integer.parseInt(String.valueOf(e));
			} else {
				uid = Long.parseLong(String.valueOf(data.getExtras().get("uid")));
			}
		} catch (NumberFormatException ex) {
			error = ERROR_CANCELLED;
		}
		// The app's code goes in the token slot. The app gives no phone number.
		onWebLoginResult(activity, error, uid, data.getStringExtra("code"), "",
				data.getStringExtra("display_name"));
	}

	@Override
	public void onWebLoginResult(Activity activity, int errorCode, long uid, String accessToken,
			String phoneNumber, String displayName) {
		if (errorCode == 0) {
			// Stored before the listener hears, so getOAuthCode already returns the new code
			// inside the callback.
			ZaloOAuth.Instance.saveLogin(ZaloOAuth.ZALO_LOGIN_CHANNEL.ZALO, uid, accessToken, displayName);
			listener.onGetOAuthComplete(uid, accessToken, ZaloOAuth.ZALO_LOGIN_CHANNEL.ZALO.toString());
		} else {
			listener.onAuthenError(errorCode, "");
		}
	}
}
