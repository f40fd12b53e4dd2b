package com.ralravel.zalo.zalosdk.payment.direct;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bill as the game signs it. toJSONString gives the form the payment server and the payment
 * screens receive ("payInfo"); parse reads it back.
 */
public class ZaloPaymentInfo {
	/**
	 * Stays the default 0 when the game sets no value.
	 */
	public long appID;
	public String appTranxID;
	public long appTime;
	public long amount;
	public List<ZaloPaymentItem> items;
	public String description;
	public String embedData;
	public String mac;
	public String appUser;
	public long suggestAmount;
	public String displayInfo;
	public String displayName;

	public String toJSONString() {
		JSONObject json = new JSONObject();
		try {
			put(json);
		} catch (JSONException e) {
		}
		return json.toString();
	}

	private void put(JSONObject json) throws JSONException {
		// A null String field is dropped from the JSON rather than written as null, so parse reads
		// it back as "".
		json.put("appID", appID);
		json.put("appTranxID", appTranxID);
		json.put("appTime", appTime);
		json.put("amount", amount);
		// Null items writes no "items" key and parse gives null again; an empty list writes [] and
		// parses back as an empty list.
		if (items != null) {
			JSONArray array = new JSONArray();
			for (ZaloPaymentItem item : items) {
				JSONObject o = new JSONObject();
				o.put("itemID", item.itemID);
				o.put("itemName", item.itemName);
				o.put("itemPrice", item.itemPrice);
				o.put("itemQuantity", item.itemQuantity);
				array.put(o);
			}
			json.put("items", array);
		}
		json.put("description", description);
		json.put("embedData", embedData);
		json.put("mac", mac);
		json.put("appUser", appUser);
		json.put("suggestAmount", suggestAmount);
		json.put("displayInfo", displayInfo);
		json.put("displayName", displayName);
	}

	/** Missing text fields become "", missing numbers 0, missing items null. */
	public static ZaloPaymentInfo parse(String text) throws JSONException {
		JSONObject json = new JSONObject(text);
		ZaloPaymentInfo info = new ZaloPaymentInfo();
		// opt getters never throw on a missing or mistyped key; only malformed text or a
		// non-object item fails.
		info.appID = json.optLong("appID");
		info.appTranxID = json.optString("appTranxID");
		info.appTime = json.optLong("appTime");
		info.amount = json.optLong("amount");
		JSONArray array = json.optJSONArray("items");
		if (array != null) {
			info.items = new ArrayList<ZaloPaymentItem>();
			for (int i = 0; i < array.length(); i++) {
				// Throws when an element of "items" is not an object, so one bad entry fails the
				// whole parse.
				JSONObject o = array.getJSONObject(i);
				ZaloPaymentItem item = new ZaloPaymentItem();
				item.itemID = o.optString("itemID");
				item.itemName = o.optString("itemName");
				item.itemPrice = o.optLong("itemPrice");
				item.itemQuantity = o.optInt("itemQuantity");
				info.items.add(item);
			}
		}
		info.description = json.optString("description");
		info.embedData = json.optString("embedData");
		info.mac = json.optString("mac");
		info.appUser = json.optString("appUser");
		info.suggestAmount = json.optLong("suggestAmount");
		info.displayInfo = json.optString("displayInfo");
		info.displayName = json.optString("displayName");
		return info;
	}

	/**
	 * A Google wallet purchase buys one store product: the bill must hold exactly one item, whose
	 * itemID is the product id.
	 */
	public static boolean verifyGooglePaymentInfo(ZaloPaymentInfo info) {
		return info.items != null && info.items.size() == 1 && info.items.get(0).itemID != null
				&& info.items.get(0).itemID.length() > 0;
	}
}
