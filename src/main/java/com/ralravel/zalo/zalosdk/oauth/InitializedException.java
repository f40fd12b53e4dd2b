package com.ralravel.zalo.zalosdk.oauth;

/** Thrown when the SDK is used before ZaloOAuth.initialize. */
public class InitializedException extends Exception {
	/**
	 * Fixed serial version for Serializable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * getZaloId throws it when storage has not been set up.
	 */
	public InitializedException(String message) {
		super(message);
	}
}
