package com.ralravel.zalo.zalosdk.payment.direct;

import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentService.PaymentMethodType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which payment methods the gateway offers: every method but the excluded ones, and the included
 * one even when it is also excluded. JSON form: {"include":"SMS","exclude":["ZING_CARD",...]}.
 */
public class ZaloPaymentOption {
	private PaymentMethodType includePaymentMethodType;
	/**
	 * Keeps list order and duplicates; toJSONString writes them unchanged.
	 */
	private List<PaymentMethodType> excludePaymentMethodTypes = new ArrayList<PaymentMethodType>();

	public ZaloPaymentOption() {
	}

	/**
	 * Copies the given list, so later changes to it do not reach this option; a null list throws.
	 */
	public ZaloPaymentOption(PaymentMethodType include, List<PaymentMethodType> exclude) {
		includePaymentMethodType = include;
		excludePaymentMethodTypes.addAll(exclude);
	}

	public void addExcludePaymentMethodType(PaymentMethodType type) {
		excludePaymentMethodTypes.add(type);
	}

	/**
	 * The live list: changes made through it show in the next toJSONString.
	 */
	public List<PaymentMethodType> getExcludePaymentMethodTypes() {
		return excludePaymentMethodTypes;
	}

	public PaymentMethodType getIncludePaymentMethodType() {
		return includePaymentMethodType;
	}

	public String toJSONString() {
		JSONObject json = new JSONObject();
		JSONArray exclude = new JSONArray();
		for (PaymentMethodType type : excludePaymentMethodTypes) {
			exclude.put(type.toString());
		}
		try {
			// No "include" key when unset; "exclude" is always written, [] when empty.
			if (includePaymentMethodType != null) {
				json.put("include", includePaymentMethodType.toString());
			}
			json.put("exclude", exclude);
		} catch (JSONException e) {
		}
		return json.toString();
	}

	public static ZaloPaymentOption fromJSONString(String text) throws JSONException {
		if (text == null) {
			return null;
		}
		JSONObject json = new JSONObject(text);
		ZaloPaymentOption option = new ZaloPaymentOption();
		if (json.has("include")) {
			// valueOf throws IllegalArgumentException for a name the enum lacks, so a single
			// unknown method fails the whole parse.
			option.includePaymentMethodType = PaymentMethodType.valueOf(json.getString("include"));
		}
		JSONArray exclude = json.optJSONArray("exclude");
		for (int i = 0; exclude != null && i < exclude.length(); i++) {
			option.excludePaymentMethodTypes.add(PaymentMethodType.valueOf(exclude.getString(i)));
		}
		return option;
	}
}
