/* Stand-in for the app store's record of one purchase: its purchase token. */
package com.ralravel.zalo.zalosdk.googlebilling;

public class Purchase {
	private final String token;

	public Purchase(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
