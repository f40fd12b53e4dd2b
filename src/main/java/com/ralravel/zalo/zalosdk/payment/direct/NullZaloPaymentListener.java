package com.ralravel.zalo.zalosdk.payment.direct;

/**
 * Ignores every callback. Use it where a payment listener is required but nothing should happen.
 */
public class NullZaloPaymentListener implements ZaloPaymentListener {
	@Override
	public void onSMSCallBack(String message) {
	}

	@Override
	public void onComplete(ZaloPaymentWraper response) {
	}

	@Override
	public void onCancel() {
	}
}
