/* Stand-in for the app store's inventory of products and their details (always empty here). */
package com.ralravel.zalo.zalosdk.googlebilling;

public class Inventory {
	/**
	 * Always null here, while Google's Inventory returns details for each queried SKU.
	 */
	public SkuDetails getSkuDetails(String sku) {
		return null;
	}
}
