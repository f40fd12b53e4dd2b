package com.ralravel.zalo.zalosdk.common;

/** An SMS payment waiting for its status; status 1 once the server has reported it paid. */
public class TransactionSMS {
	public String appTranxID;
	public String zacTranxID;
	/**
	 * Stored in the table's "sender" column.
	 */
	public String from;
	public String statusUrl;
	public long expiredTime;
	public int status;
	/**
	 * status and amount start at 0 until set.
	 */
	public long amount;

	public TransactionSMS(String appTranxID, String zacTranxID, String from, String statusUrl, long expiredTime) {
		this.appTranxID = appTranxID;
		this.zacTranxID = zacTranxID;
		this.from = from;
		this.statusUrl = statusUrl;
		this.expiredTime = expiredTime;
	}
}
