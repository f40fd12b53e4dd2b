package com.ralravel.zalo.zalosdk.payment.direct;

/**
 * The game's callbacks for one payment; the result arrives through onComplete.
 */
public interface ZaloPaymentListener {
	void onSMSCallBack(String message);

	void onComplete(ZaloPaymentWraper response);

	void onCancel();
}
