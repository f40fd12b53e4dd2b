package com.zaltatia.farmnew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The store's install referrer: kept for the native game and for the tracking SDK. */
public class ReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		// commit writes synchronously, so the value is on disk before the tracker runs; a null
		// referrer removes the key.
		context.getSharedPreferences("zacCookie", Context.MODE_PRIVATE).edit()
				.putString("referrer", referrer).commit();
		UtilityHelper.referrer = referrer;
		UtilityHelper.trackerHandle();
	}
}
