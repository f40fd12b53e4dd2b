package com.ralravel.zalo.zalosdk.payment.direct;

/**
 * SMS time-out has its own code, apart from FAIL.
 */
public enum ZaloPaymentResultCode {
	ZAC_RESULTCODE_SUCCESS,
	ZAC_RESULTCODE_FAIL,
	ZAC_RESULTCODE_SMS_TIMEOUT
}
