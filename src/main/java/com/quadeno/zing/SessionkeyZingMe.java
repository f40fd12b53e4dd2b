package com.quadeno.zing;

import com.ralravel.zalo.zalosdk.http.HttpClientRequest;

import org.json.JSONObject;

/**
 * Exchanges a Zing Me user and SSO3 code for a session key at the Zing Me API.
 */
public class SessionkeyZingMe {
	static final String URL = "https://api.me.zing.vn/sso3/sessionkey";

	/**
	 * Blocking. The key, or "" when the server refuses, answers badly or cannot be reached.
	 * The flag (the only caller passes true) asks for a mobile session and is sent as "mobile".
	 */
	public static String getSessionkeySSO3(String user, String code, boolean mobile) {
		HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST, URL);
		request.addParams("user", user);
		request.addParams("code", code);
		request.addParams("mobile", mobile ? "1" : "0");
		JSONObject answer = request.getJSON();
		// A missing "error" field counts as -1, so only an explicit 0 is success.
		if (answer == null || answer.optInt("error", -1) != 0)
			return "";
		// A success without "session_key" also answers "".
		return answer.optString("session_key", "");
	}
}
