/*
 * Drives Zalo OAuth login and reports the outcome to native code on a GLSurfaceView's render
 * thread. init stores the activity and view in static fields and initializes the SDK once per
 * instance. authenZalo checks for a valid existing code and only opens the interactive login when
 * none is found, while validConnectedInit only reports whether a valid session exists. The hosting
 * activity must forward onActivityResult so the SDK can finish the flow and call mListener, and
 * since every native report goes through queueEvent, init must come first.
 */
package com.zaltatia.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.widget.Toast;

import com.ralravel.zalo.zalosdk.oauth.OAuthCompleteListener;
import com.ralravel.zalo.zalosdk.oauth.ZaloOAuth;

public class ZaloAuthen {

	private static Activity mActivity;
	/**
	 * Kept per instance, so a second ZaloAuthen would initialize the SDK again.
	 */
	private boolean init = false;
	private static GLSurfaceView mGLSurfaceView = null;
	/**
	 * Error code that onAuthenError gives its own toast.
	 */
	private final static int ERROR_AUTHEN_FAIL_LOGIN = -1006;

	public static void showToastInfo(final String text) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(mActivity, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void init(Activity activity, GLSurfaceView gl_surfaceview) {
		mActivity = activity;
		mGLSurfaceView = gl_surfaceview;
		// khai báo 1 lần duy nhất
		if (!init) {
			init = true;
			ZaloOAuth.Instance.initialize(mActivity);
		}

	}

	/**
	 * On success the OAuth code reaches native code with error 0; on failure an empty code and the
	 * SDK error code are sent before the toast is chosen.
	 */
	private OAuthCompleteListener mListener = new OAuthCompleteListener() {
		public void onGetOAuthComplete(long uId, String oauthCode, String channel) {
			super.onGetOAuthComplete(uId, oauthCode, channel);

			Log.d("login success", " loggin susscess");
			doZaloAuthenComplete(oauthCode, 0);
			showToastInfo("Đăng nhập thành công");
		}

		/**
		 * Xảy ra khi có lỗi xảy ra trong quá trình xác thực.
		 */
		public void onAuthenError(int errorCode) {
			super.onAuthenError(errorCode);
			Log.d("zalo error instal", "erro instal");
			doZaloAuthenComplete("", errorCode);
			// -1111 and -1114 share one toast, 50001 and ERROR_AUTHEN_FAIL_LOGIN each have their
			// own, and every other code gets the generic failure toast.
			switch (errorCode) {
			case -1111:
			case -1114:
				showToastInfo("Hủy quá trình đăng nhập");
				break;
			case 50001:
				showToastInfo("Không có kết nối mạng");
				break;
			case ERROR_AUTHEN_FAIL_LOGIN:
				showToastInfo("Tài khoản Zalo này đã đăng nhập trên một thiết bị khác");
				break;
			default:
				showToastInfo("Đăng nhập không thành công");
				break;

			}

		}

		@Override
		public void onZaloNotInstalled(Context context) {
			super.onZaloNotInstalled(context);
			Log.d("zalo not instal", "not instal");
		};

		@Override
		public void onZaloOutOfDate(Context context) {
			super.onZaloOutOfDate(context);
			Log.d("zalo valid session", "not session");
		};

		/**
		 * Xảy ra khi app cần lấy thêm quyền. Người sử dụng cần chấp thuận để
		 * tiếp tục.
		 */
		public void onGetPermissionData(int requestCode) {
			Log.d(" zalo fdfd ", String.valueOf(requestCode));
			// Only negative request codes are treated as a cancel and forwarded to native code;
			// other codes are just logged.
			if (requestCode < 0) {
				doZaloCancelAuthen();
			}

		}
	};

	public void validConnectedInit() {
		ZaloOAuth.Instance.isAuthenticate(validAuthenInit);
	}

	public void authenZalo() {
		ZaloOAuth.Instance.isAuthenticate(validAuthen);
	}

	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		ZaloOAuth.Instance.onActivityResult(mActivity, requestCode, resultCode, data);
	}

	/**
	 * An already valid code is sent straight to native code; otherwise the interactive login is
	 * started on the UI thread, and its result arrives through mListener.
	 */
	private ZaloOAuth.ValidateOAuthCodeCallback validAuthen = new ZaloOAuth.ValidateOAuthCodeCallback() {
		public void onValidateComplete(boolean validated, int errorCode, long userId, final String oauthCode) {
			if (validated) {
				doZaloAuthenComplete(oauthCode, 0);
			} else {
				try {
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							ZaloOAuth.Instance.authenticate(mActivity, mListener);
						}
					});
				} catch (Exception e) {
				}

			}

		}
	};

	/**
	 * Reports 1 with the code, or 0 with the literal "invalid", the same value FacebookConnector
	 * sends for a missing session.
	 */
	private ZaloOAuth.ValidateOAuthCodeCallback validAuthenInit = new ZaloOAuth.ValidateOAuthCodeCallback() {
		public void onValidateComplete(boolean validated, int errorCode, long userId, final String oauthCode) {
			if (validated) {
				doNativeValidConnectedInit(1, oauthCode);
			} else {
				doNativeValidConnectedInit(0, "invalid");

			}

		}
	};

	public void doZaloAuthenComplete(final String oauthCode, final int error) {
		mGLSurfaceView.queueEvent(new Runnable() {
			public void run() {
				nativeZaloAuthenComplete(oauthCode, error);
			}
		});

	}

	public void doNativeValidConnectedInit(final int valid, final String accessToken) {
		mGLSurfaceView.queueEvent(new Runnable() {
			public void run() {
				nativeValidConnectedInit(valid, accessToken);
			}
		});

	}

	public void doZaloCancelAuthen() {
		mGLSurfaceView.queueEvent(new Runnable() {
			public void run() {
				nativeZaloCancelAuthen();
			}
		});

	}

	/**
	 * If unauthenticate throws, the exception is swallowed and no toast is shown.
	 */
	public void logOut() {
		try {
			ZaloOAuth.Instance.unauthenticate();
			showToastInfo("Đăng xuất thành công");
		} catch (Exception e) {

		}
	}

	public native static void nativeZaloAuthenComplete(String oauthCode, int error);

	public native static void nativeValidConnectedInit(int valid, String oauthCode);

	public native static void nativeZaloCancelAuthen();
}
