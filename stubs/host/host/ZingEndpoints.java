package host;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The stand-in server's endpoints for Zing Me: the session key exchange. A non-empty user and code
 * get a key derived from them (see key); anything else is refused with 403.
 */
public final class ZingEndpoints {
	static void register() {
		StandInServer.add("api.me.zing.vn", "/sso3/sessionkey", call -> {
			String user = call.param("user"), code = call.param("code");
			if (user == null || user.isEmpty() || code == null || code.isEmpty()) {
				call.status = 403;
				return "{\"error\":-1,\"message\":\"invalid user or code\"}";
			}
			return "{\"error\":0,\"session_key\":\"" + key(user, code) + "\"}";
		});
	}

	/** The session key for a user and code: the hex SHA-256 of "user:code", first 32 digits. */
	public static String key(String user, String code) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest((user + ":" + code).getBytes(StandardCharsets.UTF_8));
		return String.format("%064x", new BigInteger(1, hash)).substring(0, 32);
	}
}
