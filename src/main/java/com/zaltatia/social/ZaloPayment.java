/*
 * Builds signed Zalo payment requests and passes them to ZaloPaymentService, paying by one fixed
 * method, by a chooser with some methods excluded, by the service's default chooser, or by SMS.
 * Every path reads the static mActivity, so it must be set before any call, and each request is
 * built and sent inside runOnUiThread. createZaloPaymentInfo packs the user id, token and coin
 * code into embedData and signs a concatenation of fields with HMACHelper and SECRET_KEY;
 * paymentSMS builds its own request with one priced item. Only the single-method and SMS paths act
 * on success, logging an event through PhoneUtility and showing a toast.
 */
package com.zaltatia.social;

import android.app.Activity;
import android.widget.Toast;

import com.zaltatia.farmnew.PhoneUtility;
import com.quadeno.farmeryz.R;
import com.ralravel.zalo.zalosdk.payment.direct.HMACHelper;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentInfo;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentItem;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentListener;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentOption;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentService;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentService.PaymentMethodType;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentWraper;

import java.util.ArrayList;

public class ZaloPayment {
	/**
	 * Shared by all instances and the static paymentSMS; if it is still null, every payment method
	 * throws NullPointerException at its runOnUiThread call.
	 */
	public static Activity mActivity;
	/**
	 * Key handed to HMACHelper for every mac computed here.
	 */
	public static final String SECRET_KEY = "YOUR_ZALO_SECRET_KEY";

	public void paymentOptions(final int zPrice, final String zCoin,
			final String token, final String userId,
			final PaymentMethodType[] zoption) {
		// Two or more types go to the exclusion-based chooser, exactly one pays with that type
		// directly, and an empty array throws ArrayIndexOutOfBoundsException at zoption[0].
		if (zoption.length > 1) {
			// show all option not in arg
			paymentbyOptions(zPrice, zCoin, token, userId, zoption);
		} else {
			paymentByType(zPrice, zCoin, token, userId, zoption[0]);
		}
	}

	public void paymentOption(final int zPrice, final String zCoin,
			final String token, final String userId,
			final PaymentMethodType zoption) {
		paymentByType(zPrice, zCoin, token, userId, zoption);
	}

	private void paymentByType(final int zPrice, final String zCoin,
			final String token, final String userId,
			final PaymentMethodType zoption) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ZaloPaymentInfo paymentInfo = createZaloPaymentInfo(zPrice,
						zCoin, token, userId);
				ZaloPaymentService.Instance.pay(mActivity, zoption,
						paymentInfo, new ZaloPaymentListener() {
							@Override
							public void onSMSCallBack(String message) {

							}

							@Override
							public void onComplete(ZaloPaymentWraper response) {
								// Only the success code is handled; other codes, like onCancel, do
								// nothing.
								switch (response.code) {
								case ZAC_RESULTCODE_SUCCESS:
									PhoneUtility
											.addEventAdjustLib(PhoneUtility.EVENT_PAYMENT_ADJUST_SUCESS_FARMEY_IN_ZALO);
									// Posting through runOnUiThread shows the toast on the UI
									// thread whichever thread delivers onComplete.
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(mActivity, "Thực hiện thành công", Toast.LENGTH_LONG).show();
										}
									});
									break;
								}
							}

							@Override
							public void onCancel() {
							}
						});
			}
		});

	}

	private ZaloPaymentInfo createZaloPaymentInfo(final int zPrice,
			final String zCoin, final String token, final String userId) {
		ZaloPaymentInfo paymentInfo = new ZaloPaymentInfo();
		// Concatenating with "" turns a null userId into the text "null" instead of failing.
		paymentInfo.appUser = "" + userId;
		paymentInfo.appTime = System.currentTimeMillis();
		// The transaction id is the current time in milliseconds, so two requests built in the
		// same millisecond share an id.
		long transId = System.currentTimeMillis();
		paymentInfo.appTranxID = "" + transId;
		// The app id comes from a string resource; a non-numeric value makes parseLong throw
		// NumberFormatException.
		paymentInfo.appID = Long.parseLong(mActivity.getResources().getString(
				R.string.zaloAppID));
		paymentInfo.amount = 0;
		paymentInfo.description = "in app purchase";
		// For userId "42", token "abc" and zCoin "gold", embedData becomes "42:abc:gold".
		String embedData = String.valueOf(userId);
		embedData += ":" + token + ":";
		embedData += zCoin;
		paymentInfo.embedData = embedData;
		paymentInfo.items = null;
		// The mac input joins appID, appTranxID, amount, appTime, description and embedData with
		// no separators, so a field changed after this point is not covered by the mac.
		StringBuilder macData = new StringBuilder();
		macData.append(paymentInfo.appID).append(paymentInfo.appTranxID)
				.append(paymentInfo.amount);
		macData.append(paymentInfo.appTime).append(paymentInfo.description)
				.append(paymentInfo.embedData);
		// The digest choice is the helper's entry at index 1, and the result is a hex string.
		paymentInfo.mac = HMACHelper.HMacHexStringEncode(
				HMACHelper.HMACS.get(1), SECRET_KEY, macData.toString());

		return paymentInfo;
	}

	private void paymentbyOptions(final int zPrice, final String zCoin,
			final String token, final String userId,
			final PaymentMethodType[] zoption) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ZaloPaymentInfo paymentInfo = createZaloPaymentInfo(zPrice,
						zCoin, token, userId);
				// Each given type is added as excluded, so the chooser offers only the remaining
				// methods.
				ZaloPaymentOption optionZalo = new ZaloPaymentOption();
				for (PaymentMethodType option : zoption) {
					optionZalo.addExcludePaymentMethodType(option);
				}
				// The outcome is ignored here; all three callbacks are empty.
				ZaloPaymentService.Instance.pay(mActivity, paymentInfo,
						optionZalo, new ZaloPaymentListener() {
							@Override
							public void onSMSCallBack(String message) {

							}

							@Override
							public void onComplete(ZaloPaymentWraper response) {
							}

							@Override
							public void onCancel() {
							}
						});
			}
		});
	}

	public void payment(final int zPrice, final String zCoin,
			final String token, final String userId) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ZaloPaymentInfo paymentInfo = createZaloPaymentInfo(zPrice,
						zCoin, token, userId);
				// No type or option is passed, so the service's own method choice applies; results
				// are ignored.
				ZaloPaymentService.Instance.pay(mActivity, paymentInfo,
						new ZaloPaymentListener() {
							@Override
							public void onSMSCallBack(String message) {

							}

							@Override
							public void onComplete(ZaloPaymentWraper response) {
							}

							@Override
							public void onCancel() {
							}
						});
			}
		});
	}

	public static void paymentSMS(final String _userZaloId, final String keyOnServer, final int price) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ZaloPaymentInfo paymentInfo = new ZaloPaymentInfo();
				// Overwritten below with "_userZaloId:keyOnServer" before the mac is computed, so
				// only that later value is signed.
				paymentInfo.appUser = "" + keyOnServer;
				paymentInfo.appTime = System.currentTimeMillis();
				long transId = System.currentTimeMillis();
				paymentInfo.appTranxID = "" + transId;
				paymentInfo.appID = Long.parseLong(mActivity.getResources().getString(
						R.string.zaloAppID));
				paymentInfo.amount = price;
				ArrayList<ZaloPaymentItem> items = new ArrayList<ZaloPaymentItem>();

				// Runs once, building a single item from the price: price 10000 gives id
				// "ID_10000", name "SMS_10000", price 10000, quantity 1.
				for(int i =0; i < 1; i++){
					ZaloPaymentItem item = new ZaloPaymentItem();
					item.itemID = "ID_"+price;
					item.itemName = "SMS_"+price;
					item.itemPrice = price;
					item.itemQuantity = 1;
					items.add(item);
				}

				paymentInfo.items = items;

				paymentInfo.description = "in app purchase";
				paymentInfo.embedData = "";
				paymentInfo.suggestAmount = price;
				paymentInfo.appUser = _userZaloId + ":" +keyOnServer;
				StringBuilder macData = new StringBuilder();
				macData.append(paymentInfo.appID).append(paymentInfo.appTranxID)
						.append(paymentInfo.amount);
				// Each item adds id.name.price.quantity between amount and appTime, for the
				// example above "ID_10000.SMS_10000.10000.1".
				for (ZaloPaymentItem it : items) {
					macData.append(it.itemID).append(".").append(it.itemName)
							.append(".").append(it.itemPrice).append(".")
							.append(it.itemQuantity);
				}
				macData.append(paymentInfo.appTime)
						.append(paymentInfo.description)
						.append(paymentInfo.embedData);
				paymentInfo.mac = HMACHelper.HMacHexStringEncode(
						HMACHelper.HMACS.get(1), SECRET_KEY, macData.toString());
				// The SMS method is fixed, and a success result is handled the same way as in
				// paymentByType.
				ZaloPaymentService.Instance.pay(mActivity,
						PaymentMethodType.SMS, paymentInfo,
						new ZaloPaymentListener() {

							@Override
							public void onSMSCallBack(String message) {
							}

							@Override
							public void onComplete(ZaloPaymentWraper response) {
								switch (response.code) {
								case ZAC_RESULTCODE_SUCCESS:
									PhoneUtility
											.addEventAdjustLib(PhoneUtility.EVENT_PAYMENT_ADJUST_SUCESS_FARMEY_IN_ZALO);
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(mActivity, "Thực hiện thành công", Toast.LENGTH_LONG).show();
										}
									});
									break;
								}
							}

							@Override
							public void onCancel() {

							}

						});
			}
		});
	}

}
