/* Stand-in for the Facebook SDK v3 session: the active session is open while a token is current. */
package com.facebook;

public class Session {
	private static Session active;

	final AccessToken token;

	private Session(AccessToken token) {
		this.token = token;
	}

	/** The same session object for as long as the current token stays the same. */
	public static Session getActiveSession() {
		AccessToken current = AccessToken.getCurrentAccessToken();
		if (active == null || active.token != current)
			active = new Session(current);
		// Never null here, while the SDK returns null when no session is active.
		return active;
	}

	public boolean isOpened() {
		return token != null && !token.isExpired();
	}
}
