package com.ralravel.zalo.zalosdk.payment.direct;

import com.ralravel.zalo.zalosdk.common.Transaction;

import java.util.List;

/**
 * TransactionHelper's report at the end of a pass over the pending transactions (the polled
 * transactions, null when none was pending, and whether all are final); the retry screen hands
 * it on to the game's listener for processUncompletedTx.
 */
public interface ZaloTransactionListener {
	/**
	 * transactions may be null; check before iterating.
	 */
	void onComplete(List<Transaction> transactions, boolean isFinishProcessing);
}
