package com.ralravel.zalo.zalosdk.payment.direct;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The SDK's alert: a message with an OK button, and a cancel button ("Hủy") when a cancel
 * listener is given; cancelling the dialog counts as that button.
 */
public class PaymentAlertDialog extends AlertDialog {
	public interface OnOkListener {
		void onOK();
	}

	public interface OnCancelListener {
		void onCancel();
	}

	public PaymentAlertDialog(Context context, String message, String okText,
			final OnOkListener okListener, final OnCancelListener cancelListener) {
		super(context);
		setMessage(message);
		setButton(BUTTON_POSITIVE, okText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With no OK listener, the button only closes the dialog.
				if (okListener != null) {
					okListener.onOK();
				}
			}
		});
		// Without a cancel listener there is no cancel button, and back just closes the dialog
		// silently.
		if (cancelListener != null) {
			setButton(BUTTON_NEGATIVE, "Hủy", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelListener.onCancel();
				}
			});
			// Back or an outside touch reports as the cancel button. A button press dismisses
			// rather than cancels, so the listener runs once.
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelListener.onCancel();
				}
			});
		}
	}
}
