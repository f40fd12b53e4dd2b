package com.ralravel.zalo.zalosdk.payment.direct;

import com.ralravel.zalo.zalosdk.common.Transaction;

import java.util.List;

/** TransactionHelper's report at the end of a pass over the pending transactions. */
public interface ZaloTransactionListener1 {
	void onComplete(List<Transaction> transactions, boolean isFinishProcessing);
}
