package com.zaltatia.farmnew;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import java.io.File;

/**
 * What the phone tells about itself, read through UtilityHelper's activity. Each getter gives
 * null when the phone has nothing to give or refuses to give it.
 */
public class PhoneUtility {
	/** Adjust event token of a payment that succeeded through Zalo. */
	public static final String EVENT_PAYMENT_ADJUST_SUCESS_FARMEY_IN_ZALO = "zpay01";

	/**
	 * UtilityHelper.mActivity must be set before any getter here is called.
	 */
	private static TelephonyManager telephony() {
		return (TelephonyManager) UtilityHelper.mActivity.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static String getPhoneNumber() {
		try {
			// Throws SecurityException without the phone permission; that is turned into null.
			return telephony().getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static String getIMEI() {
		try {
			return telephony().getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static String getMailAccount() {
		Account[] accounts = AccountManager.get(UtilityHelper.mActivity).getAccounts();
		// Only the first account's name; none gives null.
		return accounts.length > 0 ? accounts[0].name : null;
	}

	public static String getExternalDataPath() {
		// Null while shared storage is unavailable.
		File dir = UtilityHelper.mActivity.getExternalFilesDir(null);
		return dir != null ? dir.getAbsolutePath() : null;
	}

	public static void addEventAdjustLib(String token) {
		Adjust.trackEvent(new AdjustEvent(token));
	}
}
