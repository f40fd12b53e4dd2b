package com.ralravel.zalo.zalosdk.oauth;

import com.ralravel.zalo.zalosdk.payment.direct.BaseActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The SDK's process-wide settings and the screens waiting for configuration updates. */
public class ZaloSDKApplication {
	public static long appID;
	public static boolean configFullScreen = false;
	// Notified from GetResourceTask's background thread, attached and detached on the main one.
	private static final List<BaseActivity> observers = new CopyOnWriteArrayList<BaseActivity>();

	public static void attachObserever(BaseActivity activity) {
		// An activity attached twice is notified twice. Each detach removes one entry.
		observers.add(activity);
	}

	public static void dettachObserver(BaseActivity activity) {
		observers.remove(activity);
	}

	public static void notifyObservers() {
		// Iterates a snapshot, so attaching or detaching during a notify does not throw.
		for (BaseActivity activity : observers) {
			// Runs on the notifying thread. UI work inside updateNotify has to move to the main
			// thread.
			activity.updateNotify();
		}
	}
}
