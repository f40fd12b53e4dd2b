/*
 * Stand-in for the tracking servers: tracking.service.example hands out SDK ids with their
 * private keys, device ids (with a lifetime in ms) and takes app-user data; tracking.example takes
 * the events, as a signed form while the app has no SDK id, else as an AES-encrypted multipart
 * upload under the private key handed out for that SDK id.
 */
package host;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TrackingEndpoints {
	/** How long a device id lives: one day. */
	static final long DEVICE_ID_LIFETIME = 86400000L;
	/** Each events upload accepted, as "signed|encrypted action,action,...". */
	public static final List<String> uploads = Collections.synchronizedList(new ArrayList<>());
	/** The private key handed out with each SDK id. */
	private static final Map<String, String> keys = new ConcurrentHashMap<>();

	static void register() {
		StandInServer.add("tracking.service.example", "/sdk/mobile/android", TrackingEndpoints::sdkId);
		StandInServer.add("tracking.service.example", "/id/mobile/android", TrackingEndpoints::deviceId);
		StandInServer.add("tracking.service.example", "/oauth/mobile/android", TrackingEndpoints::appUser);
		StandInServer.add("tracking.example", "/apps/mobile/android", TrackingEndpoints::events);
	}

	/** One SDK id per app and device; its key is made once and kept. */
	private static String sdkId(StandInServer.Call call) throws Exception {
		String appId = call.param("appId"), device = call.param("device");
		if (appId == null || device == null) return error(-1, "missing appId or device");
		String sdkId = "sdk" + ResourceEndpoints.md5(appId + device).substring(0, 16);
		String key = keys.computeIfAbsent(sdkId, id -> {
			byte[] random = new byte[16];
			new SecureRandom().nextBytes(random);
			return hex(random);
		});
		return ok("", new JSONObject().put("sdkId", sdkId).put("privateKey", key));
	}

	/** A new device id for each correctly signed request. */
	private static String deviceId(StandInServer.Call call) throws Exception {
		if (!signed(call, "/id/mobile/android", "YOUR_SECRET_KEY", "pl", "appId", "oauthCode", "device", "data", "ts", "sdkId"))
			return error(-2, "bad signature");
		String deviceId = "zd" + ResourceEndpoints.md5(call.param("device") + call.param("ts")).substring(0, 20);
		return ok("", new JSONObject().put("deviceId", deviceId).put("expiredTime", DEVICE_ID_LIFETIME));
	}

	private static String appUser(StandInServer.Call call) throws Exception {
		String appUser = call.param("appUser");
		if (appUser == null || appUser.isEmpty()) return error(-1, "missing appUser");
		return ok("saved " + appUser + " (" + call.param("loginChannel") + ")", null);
	}

	private static String events(StandInServer.Call call) throws Exception {
		String mode;
		JSONObject fields;
		if ("0".equals(call.param("et"))) {
			if (!signed(call, "/apps/mobile/android", "YOUR_SIGNATURE_SECRET", "pl", "appId", "oauthCode", "data", "apps", "ts", "zdId", "an", "av", "et", "gzip", "socialAcc"))
				return error(-2, "bad signature");
			mode = "signed";
			fields = new JSONObject(call.params);
		} else {
			String key = keys.get(String.valueOf(call.param("sdkId")));
			if (key == null) return error(-3, "unknown sdkId");
			try {
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
				fields = new JSONObject(new String(cipher.doFinal(filePart(call, "zce")), StandardCharsets.UTF_8));
			} catch (Exception e) {
				return error(-4, "cannot decrypt");
			}
			mode = "encrypted";
		}
		JSONArray evt = new JSONObject(fields.getString("data")).getJSONArray("evt");
		List<String> actions = new ArrayList<>();
		for (int i = 0; i < evt.length(); i++) actions.add(evt.getJSONObject(i).getString("act"));
		uploads.add(mode + " " + String.join(",", actions));
		return ok("received " + evt.length() + " events", null);
	}

	/** The signature Utils.getSignature makes: md5 of api, each name and its value, secret. */
	private static boolean signed(StandInServer.Call call, String api, String secret, String... names) throws Exception {
		StringBuilder sb = new StringBuilder(api);
		for (String name : names) {
			String value = call.param(name);
			sb.append(name).append(value == null ? "" : value);
		}
		return ResourceEndpoints.md5(sb.append(secret).toString()).equals(call.param("sig"));
	}

	/** The bytes of a multipart body's part with that field name. */
	private static byte[] filePart(StandInServer.Call call, String field) {
		String type = call.exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = type.substring(type.indexOf("boundary=") + 9);
		String body = new String(call.body, StandardCharsets.ISO_8859_1);
		int part = body.indexOf("name=\"" + field + "\"");
		int start = body.indexOf("\r\n\r\n", part) + 4;
		int end = body.indexOf("\r\n--" + boundary, start);
		return body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String ok(String message, JSONObject data) throws Exception {
		JSONObject answer = new JSONObject().put("error", 0).put("errorMsg", message);
		if (data != null) answer.put("data", data);
		return answer.toString();
	}

	private static String error(int code, String message) throws Exception {
		return new JSONObject().put("error", code).put("errorMsg", message).toString();
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
