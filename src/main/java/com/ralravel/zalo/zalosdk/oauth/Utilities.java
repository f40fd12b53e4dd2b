package com.ralravel.zalo.zalosdk.oauth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.security.MessageDigest;

class Utilities {
	static String getApplicationPackageName(Context context) {
		return context.getPackageName();
	}

	/** Base64 SHA-1 of the app's signing certificate, "" when it has none. */
	@SuppressWarnings("deprecation")
	static String getApplicationHashKey(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			// An app with no signature answers "".
			if (info.signatures == null || info.signatures.length == 0) {
				return "";
			}
			// "SHA" is SHA-1: 20 bytes, which gives 28 Base64 characters.
			MessageDigest md = MessageDigest.getInstance("SHA");
			// Only the first signature is hashed.
			md.update(info.signatures[0].toByteArray());
			return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	/** The Configuration orientation: 1 portrait, 2 landscape. */
	static int getOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}
}
