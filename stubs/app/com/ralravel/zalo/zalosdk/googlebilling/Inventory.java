/* Stand-in for the app store's inventory of products and their details (always empty here). */
package com.ralravel.zalo.zalosdk.googlebilling;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}
}
