package com.ralravel.zalo.zalosdk.payment.direct;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A dialog with a progress message, made by showProcessingTransactionView (TransactionHelper calls
 * it before the others); closing it with back calls the OnCloseListener.
 */
public class PaymentProcessingDialog {
	public interface OnCloseListener {
		void onClose();
	}

	Activity owner;
	OnCloseListener listener;
	AlertDialog dialog;

	public PaymentProcessingDialog(Activity owner, OnCloseListener listener) {
		this.owner = owner;
		this.listener = listener;
	}

	/**
	 * Must run before the update, close and hide methods, which all use dialog.
	 */
	public void showProcessingTransactionView(String text) {
		// Dialogs are cancelable by default, so back calls onClose. closeViewImmediately dismisses
		// without calling it.
		dialog = new AlertDialog.Builder(owner).setMessage(text)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface d) {
						listener.onClose();
					}
				}).create();
		dialog.show();
	}

	public void updateProcessingTransactionView(String text) {
		dialog.setMessage(text);
	}

	public void closeViewImmediately() {
		dialog.dismiss();
	}

	public void hideView() {
		// hide keeps the dialog, unlike closeViewImmediately, which dismisses it.
		dialog.hide();
	}
}
