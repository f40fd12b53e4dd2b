package com.ralravel.zalo.zalosdk.payment.direct;

/**
 * Final state of a transaction: success or failure only.
 */
public enum ZaloPaymentStatus {
	ZAC_TRANXSTATUS_SUCCESS,
	ZAC_TRANXSTATUS_FAIL
}
