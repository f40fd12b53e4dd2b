package com.ralravel.zalo.zalosdk.payment.direct;

import android.app.Activity;
import android.widget.Toast;

/** An SDK screen that is told when a new configuration has been loaded. */
public abstract class BaseActivity extends Activity {
	/**
	 * Called from ZaloSDKApplication.notifyObservers, not necessarily on the main thread.
	 */
	public abstract void updateNotify();

	protected void Toast(String text, int duration) {
		Toast.makeText(this, text, duration).show();
	}
}
