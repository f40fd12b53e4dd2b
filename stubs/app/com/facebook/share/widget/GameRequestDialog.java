/*
 * Stand-in for the Facebook SDK's game request dialog (the friend picker lives in the Facebook
 * service): show records and prints the request's message.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameRequestDialog {
	/** Messages of every request shown, in order. */
	public static final List<String> shown = Collections.synchronizedList(new ArrayList<String>());

	public GameRequestDialog(Activity activity) {
	}

	/**
	 * Ignored here, so no result ever reaches the callback, unlike the SDK.
	 */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<?> callback) {
	}

	public void show(GameRequestContent content) {
		shown.add(content.getMessage());
		System.out.println("facebook game request: " + content.getMessage());
	}
}
