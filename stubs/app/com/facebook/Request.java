/*
 * Stand-in for the Facebook SDK v3 Graph request. The me-request answers the session token's user
 * (null when the sign-in gave no user id), on the calling thread's looper as the SDK does.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/**
	 * Makes no network call and returns no RequestAsyncTask, unlike the SDK.
	 */
	public static void executeBatchAsync(Request... requests) {
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		for (final Request request : requests) {
			final String id = request.session.isOpened() ? request.session.token.userId : null;
			new Handler(looper).post(new Runnable() {
				public void run() {
					request.callback.onCompleted(id == null ? null : new GraphUser() {
						public String getId() {
							return id;
						}
					}, new Response());
				}
			});
		}
	}
}
