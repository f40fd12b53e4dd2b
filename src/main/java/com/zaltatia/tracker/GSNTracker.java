package com.zaltatia.tracker;

import com.ralravel.zalo.devicetrackingsdk.DeviceTracking;

import java.util.HashMap;
import java.util.Map;

/** The game's own events, sent with the tracking SDK's events. */
public class GSNTracker {
	public static void login(String accountId, String accountType, String openAccount, String zingName) {
		// A null argument is put as a null value, not left out.
		Map<String, String> params = new HashMap<String, String>();
		params.put("accountId", accountId);
		params.put("accountType", accountType);
		params.put("openAccount", openAccount);
		params.put("zingName", zingName);
		// Uses the same "login" event name the tracking SDK uses.
		DeviceTracking.Instance.addEvent("login", params);
	}
}
