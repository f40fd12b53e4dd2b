/* Stand-in for the Facebook SDK's access token: the one signed-in token, or null. */
package com.facebook;

public final class AccessToken {
	private static AccessToken current;

	private final String token;
	final String userId;
	private final long expires;

	public AccessToken(String token, String userId, long expires) {
		this.token = token;
		this.userId = userId;
		this.expires = expires;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	/**
	 * Only sets the field; the real SDK also caches the token and broadcasts the change.
	 */
	public static void setCurrentAccessToken(AccessToken token) {
		current = token;
	}

	public String getToken() {
		return token;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() >= expires;
	}
}
