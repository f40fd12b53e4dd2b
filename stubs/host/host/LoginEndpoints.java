package host;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Zalo's sign-in server (oauth.zaloapp.com). Every login endpoint issues a fresh code
 * for a uid derived from the identity it is given; validate_oauth_code accepts only codes issued
 * here for the same app. The web login page's form (phone, password) goes to /v2/auth/login, which
 * redirects to the callback http://<pkg_name>?uid=..&code=..&display_name=..
 * Accounts: Zalo phone 0901234567 / matkhau1, Zing ID zingplayer / matkhau1. State a test may
 * set: forceLogin and channels (login-info), loginInfoDown (login-info answers 500), suspendedApps
 * (the auth page answers 203 for these app ids).
 */
public final class LoginEndpoints {
	static final String HOST = "oauth.zaloapp.com";
	static final Map<String, String> ZALO_ACCOUNTS = Map.of("0901234567", "matkhau1");
	static final Map<String, String> ZING_ACCOUNTS = Map.of("zingplayer", "matkhau1");

	public static volatile String forceLogin = "";
	public static final String CHANNELS = "\"guest\",\"zalo\",\"facebook\",\"google\",\"zing\"";
	public static volatile String channels = CHANNELS;
	public static volatile boolean loginInfoDown = false;
	public static final Set<String> suspendedApps = ConcurrentHashMap.newKeySet();
	/** Issued code -> "app_id uid". */
	static final Map<String, String> codes = new ConcurrentHashMap<>();

	static void register() {
		StandInServer.add(HOST, "/v2/mobile/login-info", call -> {
			if (loginInfoDown) {
				call.status = 500;
				return "{\"error\":-500,\"errorMsg\":\"server busy\"}";
			}
			return "{\"error\":0,\"data\":{\"channels\":[" + channels + "],"
					+ "\"expiredTime\":3600000,\"forceLogin\":\"" + forceLogin + "\"},"
					+ "\"warningMsg\":\"Tài khoản chơi ngay sẽ mất khi đổi máy\"}";
		});
		StandInServer.add(HOST, "/v2/auth", call -> {
			if (suspendedApps.contains(call.param("app_id"))) {
				call.status = 203;
				return "{\"error\":203,\"errorMsg\":\"app suspended\"}";
			}
			return "<html><body><form action=\"/v2/auth/login\">"
					+ "<input type=\"hidden\" name=\"app_id\" value=\"" + call.param("app_id") + "\">"
					+ "<input type=\"hidden\" name=\"pkg_name\" value=\"" + call.param("pkg_name") + "\">"
					+ "<input name=\"phone\"><input name=\"password\" type=\"password\">"
					+ "<button>Đăng nhập</button></form></body></html>";
		});
		StandInServer.add(HOST, "/v2/auth/login", call -> {
			String phone = call.param("phone");
			if (phone == null || !ZALO_ACCOUNTS.getOrDefault(phone, "").equals(call.param("password"))) {
				return "<html><body>Sai số điện thoại hoặc mật khẩu</body></html>";
			}
			long uid = uid("zalo", phone);
			call.exchange.getResponseHeaders().add("Location", "http://" + call.param("pkg_name") + "?uid=" + uid
					+ "&code=" + issue(call.param("app_id"), uid) + "&display_name="
					+ URLEncoder.encode("Zalo " + phone, StandardCharsets.UTF_8));
			call.status = 302;
			return null;
		});
		StandInServer.add(HOST, "/v2/mobile/validate_oauth_code", call -> {
			String owner = codes.get(String.valueOf(call.param("code")));
			if (owner == null || !owner.startsWith(call.param("app_id") + " ")) {
				return "{\"error\":-1019,\"errorMsg\":\"invalid oauth code\"}";
			}
			return "{\"error\":0,\"data\":{\"uid\":" + owner.substring(owner.indexOf(' ') + 1) + "}}";
		});
		StandInServer.add(HOST, "/v2/mobile/guest", call -> login(call, "guest", call.param("device_id"), "Khách"));
		StandInServer.add(HOST, "/v2/mobile/facebook", call -> login(call, "facebook", call.param("access_token"), "Facebook"));
		StandInServer.add(HOST, "/v2/mobile/google", call -> login(call, "google",
				call.param("access_token") == null ? null : call.param("email"), call.param("email")));
		StandInServer.add(HOST, "/v2/mobile/zing", call -> {
			String user = call.param("username");
			if (user == null || !ZING_ACCOUNTS.getOrDefault(user, "").equals(call.param("password"))) {
				return "{\"error\":-1201,\"errorMsg\":\"Sai tên tài khoản hoặc mật khẩu\"}";
			}
			return login(call, "zing", user, user);
		});
	}

	private static String login(StandInServer.Call call, String channel, String identity, String name) {
		if (identity == null || identity.isEmpty()) {
			return "{\"error\":-1200,\"errorMsg\":\"missing " + channel + " identity\"}";
		}
		long uid = uid(channel, identity);
		return "{\"error\":0,\"data\":{\"uid\":" + uid + ",\"code\":\"" + issue(call.param("app_id"), uid)
				+ "\",\"display_name\":\"" + name + "\"}}";
	}

	/** A stable uid for one identity on one channel. */
	static long uid(String channel, String identity) {
		return 1000000L + Math.floorMod((channel + ":" + identity).hashCode(), 9000000);
	}

	/** A new code for uid in app, which validate_oauth_code then accepts. */
	private static String issue(String appId, long uid) {
		String code = Long.toHexString(Double.doubleToLongBits(Math.random())) + Long.toHexString(uid);
		codes.put(code, appId + " " + uid);
		return code;
	}
}
