package host;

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

	/** The session key for a user and code: the hex MD5 of "user:code". */
	public static String key(String user, String code) throws Exception {
		return ResourceEndpoints.md5(user + ":" + code);
	}
}
