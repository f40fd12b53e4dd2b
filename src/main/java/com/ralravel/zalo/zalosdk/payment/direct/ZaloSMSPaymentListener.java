package com.ralravel.zalo.zalosdk.payment.direct;

/**
 * SMS results: a completed payment, or a time-out carrying no response.
 */
public interface ZaloSMSPaymentListener {
	void onComplete(ZaloPaymentWraper response);

	void onSMSTransactionTimeOut();
}
