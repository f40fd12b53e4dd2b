package com.ralravel.zalo.zalosdk.payment.direct;

/** A payment's outcome as the listeners receive it (the game reads its code and amount). */
public class ZaloPaymentWraper {
	/**
	 * Public and unchecked: code is null when the caller passes null.
	 */
	public ZaloPaymentResultCode code;
	public long amount;

	public ZaloPaymentWraper(ZaloPaymentResultCode code, ZaloPaymentStatus status, long amount,
			String appTranxID, int channel, String zacTranxID, String message) {
		this.code = code;
		this.amount = amount;
	}
}
