/*
 * Bridges the Facebook SDK's login and game-request dialog to native code that runs on a
 * GLSurfaceView's render thread. The constructor initializes the SDK and routes both the login
 * manager and the request dialog through one shared CallbackManager, so the hosting activity must
 * forward its results to onActivityResult for any of these callbacks to fire. A successful login
 * reads the current access token and hands it to native code through queueEvent, which needs
 * setGLSurfaceView to have been called first. Every toast is posted through runOnUiThread, so the
 * methods can be called from a non-UI thread.
 */
package com.zaltatia.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.util.Arrays;

public class FacebookConnector {

	/**
	 * Static and shared by the login manager and the request dialog, so each new instance replaces
	 * the manager that onActivityResult uses for all instances.
	 */
	private static CallbackManager callbackManager;
	private static GameRequestDialog requestDialog;
	private Context context;

	private static Activity activity;
	private static Bundle savedInstanceState;
	/**
	 * View whose queueEvent runs the native callbacks on the GL thread; it stays null until
	 * setGLSurfaceView is called.
	 */
	private static GLSurfaceView mGLSurfaceView = null;

	public FacebookConnector(String appId, final Activity activity, Context context, Bundle savedInstanceState) {
		this.context = context;
		this.activity = activity;
		this.savedInstanceState = savedInstanceState;
		FacebookSdk.sdkInitialize(this.context);
		callbackManager = CallbackManager.Factory.create();
		requestDialog = new GameRequestDialog(this.activity);
		requestDialog.registerCallback(callbackManager, null);
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "Đăng nhập thành công", Toast.LENGTH_LONG).show();
					}
				});
				// The token is read from the SDK's current token rather than from loginResult,
				// then queued for native code on the GL thread.
				AccessToken token = AccessToken.getCurrentAccessToken();
				doNativeSetTokenFacebook(token.getToken());
			}

			@Override
			public void onCancel() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "Hủy đăng nhập", Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onError(FacebookException exception) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "Đăng nhập không thành công!", Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}

	public void setGLSurfaceView(GLSurfaceView gl_surfaceview) {
		mGLSurfaceView = gl_surfaceview;
	}

	/**
	 * Any existing token is logged out first, so each call opens a fresh login asking for the
	 * public_profile and user_friends read permissions; the login call itself is posted to the UI
	 * thread.
	 */
	public void login() {
		if (AccessToken.getCurrentAccessToken() != null) {
			LoginManager.getInstance().logOut();
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "user_friends"));
			}
		});

	}

	/**
	 * When no token is held this does nothing and shows no toast.
	 */
	public void logout() {
		if (AccessToken.getCurrentAccessToken() != null) {
			LoginManager.getInstance().logOut();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, "Đã đăng xuất khỏi facebook!", Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Must be forwarded from the activity's onActivityResult; it is what delivers results to the
	 * login and request-dialog callbacks registered in the constructor.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Silently skipped when not logged in; otherwise the request dialog is shown on the UI thread
	 * with a fixed message.
	 */
	public void inviteFriend() {
		if (AccessToken.getCurrentAccessToken() != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GameRequestContent content = new GameRequestContent.Builder().setMessage("Farmery, cùng chơi Farmery nha bạn!").build();
					requestDialog.show(content);
				}
			});
		}

	}

	/**
	 * Returns the literal "invalid" instead of null for a missing or expired token, the same value
	 * validConnectedInit sends to native code.
	 */
	public String getTokenFacebook() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null || accessToken.isExpired())
			return "invalid";
		return accessToken.getToken();
	}

	/**
	 * Defers the native call to the GL render thread through queueEvent, so setGLSurfaceView must
	 * have been called before this runs.
	 */
	public void doNativeSetTokenFacebook(final String token) {
		mGLSurfaceView.queueEvent(new Runnable() {
			public void run() {
				nativeSetTokenFacebook(token);
			}
		});
	}

	public void doNativeValidInitFace(final int valid, final String token) {
		mGLSurfaceView.queueEvent(new Runnable() {
			public void run() {
				nativeValidInitFace(valid, token);
			}
		});
	}

	/**
	 * Reports 1 with the token for a live token, or 0 with "invalid" and then logs out the stale
	 * session; unlike doNativeValidInitFace, the native call runs directly on the calling thread.
	 */
	public void validConnectedInit() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null || accessToken.isExpired()) {
			nativeValidInitFace(0, "invalid");
			logout();
		} else {
			nativeValidInitFace(1, accessToken.getToken());
		}
	}

	public native static void nativeSetTokenFacebook(String token);

	public native static void nativeValidInitFace(int valid, String token);
}
