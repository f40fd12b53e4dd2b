package com.ralravel.zalo.zalosdk.payment.direct;

/**
 * A payment's outcome as the listeners receive it; channel is the code of the channel used
 * (160 for SMS).
 */
public class ZaloPaymentWraper {
	public ZaloPaymentResultCode code;
	public ZaloPaymentStatus status;
	public long amount;
	public String appTranxID;
	public int channel;
	public String zacTranxID;
	public String message;

	public ZaloPaymentWraper(ZaloPaymentResultCode code, ZaloPaymentStatus status, long amount,
			String appTranxID, int channel, String zacTranxID, String message) {
		this.code = code;
		this.status = status;
		this.amount = amount;
		this.appTranxID = appTranxID;
		this.channel = channel;
		this.zacTranxID = zacTranxID;
		this.message = message;
	}
}
