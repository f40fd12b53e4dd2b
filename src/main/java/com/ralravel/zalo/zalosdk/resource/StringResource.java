package com.ralravel.zalo.zalosdk.resource;

import java.util.HashMap;
import java.util.Map;

/** The strings of the downloaded configuration (CommonXMLParser fills it). */
public class StringResource {
	/**
	 * Cleared and refilled on each file read; the last duplicate name wins.
	 */
	public static Map<String, String> mapStringResource = new HashMap<String, String>();

	/** The channel key for a last-success channel code, or null. */
	public static String convertCodeToStringChannel(int code) {
		switch (code) {
		case 100:
			return "zingcardChannel";
		case 121:
		case 122:
		case 123:
			return "telcoChannel";
		case 181:
			return "atmChannel";
		case 160:
			return "smsChannel";
		case 101:
			return "zingwalletChannel";
		case 220:
			return "googlewalletChannel";
		case 200:
			return "redeemcodeChannel";
		default:
			return null;
		}
	}
}
