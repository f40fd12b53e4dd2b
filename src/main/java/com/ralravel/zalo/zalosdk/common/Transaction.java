package com.ralravel.zalo.zalosdk.common;

/** A payment whose result is not known yet; TransactionHelper polls its status URL. */
public class Transaction {
	public String appTranxID;
	public String zacTranxID;
	public String UDID;
	/**
	 * Stored in the table's "sender" column.
	 */
	public String from;
	public String statusUrl;
	public int retry;
	public int status;
	/**
	 * retry, status and amount start at 0 until set.
	 */
	public long amount;

	public Transaction(String appTranxID, String zacTranxID, String UDID, String from, String statusUrl) {
		this.appTranxID = appTranxID;
		this.zacTranxID = zacTranxID;
		this.UDID = UDID;
		this.from = from;
		this.statusUrl = statusUrl;
	}
}
