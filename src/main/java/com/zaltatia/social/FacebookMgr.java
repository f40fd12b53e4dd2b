/*
 * Static facade over a single FacebookConnector, so static callers can reach Facebook login,
 * logout, invites and token checks without holding an instance. The constructor must run once with
 * the activity before any static method, because each of them dereferences facebookConnector.
 */
package com.zaltatia.social;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.ralravel.zalo.devicetrackingsdk.Log;

public class FacebookMgr {

	private static final String FACEBOOK_APPID = "PUT YOUR FACEBOOK APP ID HERE";
	private static final String FACEBOOK_PERMISSION = "publish_stream";
	public static String APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static FacebookConnector facebookConnector;

	static Activity mActivity;

	private static GLSurfaceView mGLSurfaceView = null;

	public FacebookMgr(Activity activity, Bundle savedInstanceState) {
		this.mActivity = activity;
		// Each construction replaces the shared connector, and with it the connector's static
		// callback manager.
		facebookConnector = new FacebookConnector(APP_ID, mActivity, mActivity.getApplicationContext(), savedInstanceState);

	}

	/**
	 * Forwards the view so that login results can be queued to the GL thread; call this after the
	 * constructor.
	 */
	public static void setGLSurfaceView(GLSurfaceView gl_surfaceview) {
		mGLSurfaceView = gl_surfaceview;
		facebookConnector.setGLSurfaceView(mGLSurfaceView);
	}

	public static void login() {
		Log.d("login  faceook", "login  facebook");
		facebookConnector.login();
	}

	public static void logOut() {
		facebookConnector.logout();
	}

	public static void inviteFriend() {
		facebookConnector.inviteFriend();
	}

	public static void validConnectedInit() {
		Log.d("login init faceook", "login init facebook");
		facebookConnector.validConnectedInit();
	}

	public static String getTokenFacebook() {
		return facebookConnector.getTokenFacebook();
	}
}
