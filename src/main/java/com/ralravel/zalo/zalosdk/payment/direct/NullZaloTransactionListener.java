package com.ralravel.zalo.zalosdk.payment.direct;

import com.ralravel.zalo.zalosdk.common.Transaction;

import java.util.List;

/**
 * Ignores every result. Use it where a transaction listener is required.
 */
public class NullZaloTransactionListener implements ZaloTransactionListener {
	@Override
	public void onComplete(List<Transaction> transactions, boolean isFinishProcessing) {
	}
}
