/* Stand-in for the app store's product details. */
package com.ralravel.zalo.zalosdk.googlebilling;

public class SkuDetails {
	private String price;

	/**
	 * Always null here, while Google's SkuDetails reads the price from the store's answer.
	 */
	public String getPrice() {
		return price;
	}
}
