/*
 * Stand-in for the Zalo payment server (gw.credits.zaloapp.com):
 * - /payment/getInfo checks the bill's signature and answers the channels it offers for it; it
 *   keeps a session cookie (zacsid), issuing one when the request brings none.
 * - /sms/getStatus (zacTranxID a comma list) and /transaction/getStatus (one zacTranxID) answer
 *   each payment's status: 0 (not paid yet) unless a test has settled it, or none for the
 *   payments a test made unreadable.
 */
package host;

import com.ralravel.zalo.zalosdk.payment.direct.HMACHelper;
import com.zaltatia.social.ZaloPayment;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PaymentEndpoints {
	static final String HOST = "gw.credits.zaloapp.com";
	/** The server's channel order, with each channel's amount bounds (-1: none). */
	static final String[] CHANNELS = { "telcoChannel", "zingcardChannel", "atmChannel", "smsChannel",
			"zingwalletChannel", "googlewalletChannel", "redeemcodeChannel" };
	static final int[][] BOUNDS = { { 10000, 500000 }, { 10000, -1 }, { 20000, -1 }, { -1, 15000 }, { 1000, -1 },
			{ -1, -1 }, { -1, -1 } };
	/** SMS service numbers and the price an SMS to each charges. */
	static final String[] SMS_PHONES = { "8579", "8679", "8779" };
	static final long[] SMS_PRICES = { 5000, 10000, 15000 };

	/** Whether the app is in sandbox mode; tests set it. */
	public static volatile boolean sandbox;
	/** The Cookie header of each payment-info request ("" when none). */
	public static final List<String> cookies = Collections.synchronizedList(new ArrayList<>());
	/** zacTranxID to {status, amount}, as a test settled it. */
	public static final Map<String, long[]> settled = new ConcurrentHashMap<>();
	/** zacTranxIDs whose /transaction/getStatus answer has no status field, as a test set it. */
	public static final Set<String> unreadable = ConcurrentHashMap.newKeySet();

	/** Records the payment's outcome: status 1 paid (amount), negative failed. */
	public static void settle(String zacTranxID, int status, long amount) {
		settled.put(zacTranxID, new long[] { status, amount });
	}

	static void register() {
		StandInServer.add(HOST, "/payment/getInfo", PaymentEndpoints::info);
		StandInServer.add(HOST, "/sms/getStatus", call -> {
			JSONArray answer = new JSONArray();
			for (String id : call.param("zacTranxID").split(",")) {
				answer.put(status(id).put("zacTranxId", id));
			}
			return answer.toString();
		});
		StandInServer.add(HOST, "/transaction/getStatus", call -> (unreadable.contains(call.param("zacTranxID"))
				? new JSONObject() : status(call.param("zacTranxID"))).put("e", 0).toString());
	}

	private static JSONObject status(String zacTranxID) throws Exception {
		long[] s = settled.getOrDefault(zacTranxID, new long[] { 0, 0 });
		return new JSONObject().put("status", s[0]).put("amount", s[1]);
	}

	private static String info(StandInServer.Call call) throws Exception {
		String cookie = call.exchange.getRequestHeaders().getFirst("Cookie");
		cookies.add(cookie == null ? "" : cookie);
		if (cookie == null || !cookie.contains("zacsid=")) {
			call.exchange.getResponseHeaders().add("Set-Cookie", "zacsid=" + UUID.randomUUID() + "; Path=/");
		}
		JSONObject bill = new JSONObject(call.param("payInfo"));
		if (!mac(bill).equals(bill.optString("mac"))) {
			return new JSONObject().put("resultCode", -1).put("resultMessage", "Chữ ký không hợp lệ").toString();
		}
		long amount = bill.optLong("amount");
		JSONArray phones = new JSONArray();
		for (int i = 0; i < SMS_PHONES.length; i++) {
			if (SMS_PRICES[i] >= amount) {
				phones.put(SMS_PHONES[i]);
			}
		}
		JSONArray channels = new JSONArray();
		JSONObject promotion = new JSONObject();
		for (int i = 0; i < CHANNELS.length; i++) {
			boolean enable = !CHANNELS[i].equals("smsChannel") || phones.length() > 0;
			channels.put(new JSONObject().put("channel", CHANNELS[i]).put("enable", enable));
			promotion.put(CHANNELS[i], new JSONObject().put("minAmount", BOUNDS[i][0]).put("maxAmount", BOUNDS[i][1])
					.put("text", "").put("color", ""));
		}
		return new JSONObject().put("resultCode", 1).put("paymentChannel", channels).put("promotion", promotion)
				.put("smsServicePhones", phones).put("useSandbox", sandbox).toString();
	}

	/** The signature ZaloPayment puts on a bill, with the app's secret key. */
	private static String mac(JSONObject bill) {
		StringBuilder data = new StringBuilder();
		data.append(bill.optLong("appID")).append(bill.optString("appTranxID")).append(bill.optLong("amount"));
		JSONArray items = bill.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject it = items.optJSONObject(i);
			data.append(it.optString("itemID")).append('.').append(it.optString("itemName")).append('.')
					.append(it.optLong("itemPrice")).append('.').append(it.optInt("itemQuantity"));
		}
		data.append(bill.optLong("appTime")).append(bill.optString("description")).append(bill.optString("embedData"));
		return HMACHelper.HMacHexStringEncode(HMACHelper.HMACS.get(1), ZaloPayment.SECRET_KEY, data.toString());
	}
}
