package com.ralravel.zalo.zalosdk.payment.direct;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMACHelper {
	/**
	 * Names as Mac.getInstance accepts them.
	 */
	public static final List<String> HMACS = Arrays.asList("HmacMD5", "HmacSHA256", "HmacSHA1", "HmacSHA512");

	/** The HMAC of data under key, as lowercase hex; null when the algorithm is unknown. */
	public static String HMacHexStringEncode(String algorithm, String key, String data) {
		try {
			Mac mac = Mac.getInstance(algorithm);
			// Key and data are both taken as UTF-8 bytes. Any failure, including a null key or
			// data, answers null.
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
			byte[] hash = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// Two digits per byte, e.g. 0x0a gives "0a". HmacSHA256 yields 64 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
