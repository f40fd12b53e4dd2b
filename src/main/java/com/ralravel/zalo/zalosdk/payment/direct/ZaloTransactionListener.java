package com.ralravel.zalo.zalosdk.payment.direct;

import com.ralravel.zalo.zalosdk.common.Transaction;

import java.util.List;

/**
 * The game's listener for processUncompletedTx: the retry screen hands it TransactionHelper's
 * result (the polled transactions, null when none was pending, and whether all are final).
 */
public interface ZaloTransactionListener {
	void onComplete(List<Transaction> transactions, boolean isFinishProcessing);
}
