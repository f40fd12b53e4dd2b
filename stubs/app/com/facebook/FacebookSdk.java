/*
 * Stand-in for the Facebook SDK (v4 and the v3 classes EventTracker uses), which is outside code.
 * The sign-in service is an activity started for result (LoginManager); its answer comes back
 * through CallbackManager.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private static Context context;

	/**
	 * Only stores the context, while the SDK's set-up also reads the app's settings.
	 */
	public static void sdkInitialize(Context context) {
		FacebookSdk.context = context;
	}
}
