package com.ralravel.zalo.zalosdk.oauth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ralravel.zalo.devicetrackingsdk.Constants;
import com.ralravel.zalo.zalosdk.http.HttpClientRequestEx;
import com.ralravel.zalo.zalosdk.payment.direct.PaymentGatewayActivity;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentInfo;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentOption;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the payment server which channels it offers for this bill and opens the gateway with them.
 * The answer's "paymentChannel" lists {channel, enable} in the server's order, "promotion" holds
 * each channel's bounds and label, "smsServicePhones" the SMS numbers. A failed request only
 * toasts: the payment listener is not reachable from this package (getPaymentListner is
 * protected).
 */
public class GetPaymentInfoTask extends AsyncTask<Void, Void, JSONObject> {
	static final String _paymentInfoUrl = "https://gw.credits.zaloapp.com/payment/getInfo";
	/**
	 * These names are the preference keys written below. A channel missing from the answer is
	 * stored as disabled.
	 */
	static final String[] CHANNELS = { "zingcardChannel", "telcoChannel", "atmChannel", "redeemcodeChannel",
			"smsChannel", "zingwalletChannel", "googlewalletChannel" };

	boolean showProgress;
	Activity activity;
	ZaloPaymentInfo paymentInfo;
	ZaloPaymentOption paymentOption;
	ProgressDialog progress;

	public GetPaymentInfoTask(boolean showProgress, Activity activity, ZaloPaymentInfo paymentInfo,
			ZaloPaymentOption paymentOption) {
		this.showProgress = showProgress;
		this.activity = activity;
		this.paymentInfo = paymentInfo;
		this.paymentOption = paymentOption;
	}

	@Override
	protected void onPreExecute() {
		if (showProgress) {
			progress = ProgressDialog.show(activity, null, "Đang tải...");
		}
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		HttpClientRequestEx request = new HttpClientRequestEx(HttpClientRequestEx.Type.POST, _paymentInfoUrl);
		request.addParams("appID", String.valueOf(paymentInfo.appID));
		request.addParams("payInfo", paymentInfo.toJSONString());
		request.addParams("appUser", ZaloOAuth.Instance.getAppUser());
		request.addParams("loginChannel", ZaloOAuth.Instance.getLoginChannel());
		request.addParams("version", Constants.VERSION);
		// Runs off the main thread. Null on network failure or a non-JSON answer.
		return request.getJSON();
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		if (progress != null) {
			progress.dismiss();
		}
		// A missing resultCode counts as -1, a failure. Only negative codes stop here; 0 and up
		// proceed.
		if (json == null || json.optInt("resultCode", -1) < 0) {
			// Uses the server's message when there is one, else the generic one.
			String message = json == null ? null : json.optString("resultMessage", null);
			Toast.makeText(activity, message != null ? message : "Có lỗi xảy ra. Vui lòng thử lại sau",
					Toast.LENGTH_SHORT).show();
			return;
		}
		JSONArray paymentChannel = json.optJSONArray("paymentChannel");
		if (paymentChannel == null) {
			paymentChannel = new JSONArray();
		}
		SharedPreferences.Editor editor = activity.getSharedPreferences("zacPref", Context.MODE_PRIVATE).edit();
		for (String channel : CHANNELS) {
			boolean enable = false;
			// No break: if a channel is listed twice, its last entry wins.
			for (int i = 0; i < paymentChannel.length(); i++) {
				JSONObject item = paymentChannel.optJSONObject(i);
				if (item != null && channel.equals(item.optString("channel"))) {
					// A missing "enable" reads as false.
					enable = item.optBoolean("enable");
				}
			}
			editor.putBoolean(channel, enable);
		}
		JSONArray phones = json.optJSONArray("smsServicePhones");
		JSONObject promotion = json.optJSONObject("promotion");
		// Missing parts are stored as empty JSON, so readers can always parse them.
		editor.putString("smsServicePhones", phones == null ? "[]" : phones.toString());
		editor.putString("promotion", promotion == null ? "{}" : promotion.toString());
		editor.putString("paymentChannel", paymentChannel.toString());
		// commit writes before returning, so the gateway started below finds these values.
		editor.commit();
		ZaloPaymentService.Instance.saveCookie();

		Intent intent = new Intent(activity, PaymentGatewayActivity.class);
		intent.putExtra("payInfo", paymentInfo.toJSONString());
		if (paymentOption != null) {
			intent.putExtra("paymentOption", paymentOption.toJSONString());
		}
		// Defaults to the live service when the answer does not say.
		intent.putExtra("useSandbox", json.optBoolean("useSandbox", false));
		activity.startActivity(intent);
	}
}
