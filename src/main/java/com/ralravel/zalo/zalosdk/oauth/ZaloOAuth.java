package com.ralravel.zalo.zalosdk.oauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.quadeno.farmeryz.R;
import com.ralravel.zalo.devicetrackingsdk.DeviceTracking;
import com.ralravel.zalo.devicetrackingsdk.model.Storage;
import com.ralravel.zalo.zalosdk.http.HttpClientRequest;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The SDK's sign-in: gets an OAuth code from oauth.zaloapp.com through one of the channels and
 * keeps it (with the uid, channel and name) in Storage's Zalo section. Server answers are
 * {"error":0,"data":{"uid","code","display_name"}} or {"error":n,"errorMsg":".."}; listeners hear
 * back on the main thread.
 */
public class ZaloOAuth {
	/**
	 * Methods that read storage need initialize to have run. Only getZaloId checks and throws
	 * InitializedException.
	 */
	public static ZaloOAuth Instance = new ZaloOAuth();

	static final String OAUTH_URL = "https://oauth.zaloapp.com/v2/mobile/";
	/** The request got no answer. */
	static final int ERROR_NO_NETWORK = 50001;
	/** No Facebook token or Google account to sign in with. */
	static final int ERROR_NO_ACCOUNT = -1112;

	public enum ZALO_LOGIN_CHANNEL {
		GUEST, ZALO, FACEBOOK, ZINGME, GOOGLE
	}

	public interface ValidateOAuthCodeCallback {
		void onValidateComplete(boolean validated, int errorCode, long userId, String oauthCode);
	}

	public interface AppUserDataCallback {
		void onResult(int statusCode, String message);
	}

	private long appID;
	private Storage storage;
	private final Authenticator authenticator = new Authenticator();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private CallbackManager facebookCallbacks;

	public void initialize(Activity activity) {
		// The zaloAppID string resource must be a decimal number, or parseLong throws.
		appID = Long.parseLong(activity.getString(R.string.zaloAppID));
		ZaloSDKApplication.appID = appID;
		// Uses the application context, so Storage does not keep the activity alive.
		storage = new Storage(activity.getApplicationContext());
		DeviceTracking.Instance.initialize(activity);
		new GetResourceTask(activity).execute();
	}

	public long getAppID() {
		return appID;
	}

	public String getOAuthCode() {
		return storage.getOAuthCode();
	}

	public long getZaloId() throws InitializedException {
		if (storage == null) {
			throw new InitializedException("ZaloOAuth.initialize has not been called");
		}
		return storage.getZaloId();
	}

	public String getLastestLoginChannel() {
		return storage.getLastestLoginChannel();
	}

	public String getAppUser() {
		return storage.getAppUser();
	}

	public String getLoginChannel() {
		return storage.getLoginChannel();
	}

	public Authenticator getAuthenticator() {
		return authenticator;
	}

	public void submitAppUserData(String appUser, String loginChannel, String distributionSource,
			String appUTMSource, AppUserDataCallback callback) {
		DeviceTracking.Instance.submitAppUserData(appUser, loginChannel, distributionSource,
				appUTMSource, callback);
	}

	void saveLogin(ZALO_LOGIN_CHANNEL channel, long uid, String code, String displayName) {
		storage.setOAuthCode(channel.toString(), code);
		storage.setZaloId(uid);
		storage.setZaloDisplayName(displayName);
	}

	public void unauthenticate() {
		// An empty code makes isAuthenticate answer false without asking the server.
		storage.setOAuthCode("", "");
		storage.setZaloId(0);
		storage.setZaloDisplayName("");
	}

	/** No stored code answers false at once; otherwise the server says whether it still holds. */
	public void isAuthenticate(final ValidateOAuthCodeCallback callback) {
		final String code = storage.getOAuthCode();
		if (code.length() == 0) {
			// Validated false with error 0 means no code is stored, not a server error.
			callback.onValidateComplete(false, 0, 0, "");
			return;
		}
		new Thread() {
			public void run() {
				HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST,
						OAUTH_URL + "validate_oauth_code");
				request.addParams("app_id", String.valueOf(appID));
				request.addParams("code", code);
				// Runs on its own thread because Android throws on network use from the main
				// thread.
				final JSONObject json = request.getJSON();
				mainHandler.post(new Runnable() {
					public void run() {
						if (json == null) {
							callback.onValidateComplete(false, ERROR_NO_NETWORK, 0, code);
						} else {
							// A missing "error" counts as no network, so only an explicit 0
							// validates.
							int error = json.optInt("error", ERROR_NO_NETWORK);
							JSONObject data = json.optJSONObject("data");
							long uid = data == null ? 0 : data.optLong("uid");
							callback.onValidateComplete(error == 0, error, uid, code);
						}
					}
				});
			}
		}.start();
	}

	public void authenticate(Activity activity, OAuthCompleteListener listener) {
		authenticator.authenticate(activity, listener);
	}

	/** A device id made once and kept in Storage stands for the guest. */
	public void authenticateWithGuest(Activity activity, OAuthCompleteListener listener) {
		String deviceId = storage.getGuestDeviceId();
		// The first guest sign-in creates and stores the id. Later ones reuse it, so the server
		// sees the same guest.
		if (deviceId.length() == 0) {
			deviceId = UUID.randomUUID().toString();
			storage.setGuestDeviceId(deviceId);
		}
		requestCode(ZALO_LOGIN_CHANNEL.GUEST, listener, "guest", "device_id", deviceId);
	}

	/** Signs in to Facebook first when there is no live token. */
	public void authenticateWithFacebook(final Activity activity, final OAuthCompleteListener listener) {
		AccessToken token = AccessToken.getCurrentAccessToken();
		// An absent or expired token goes through the Facebook login first.
		if (token != null && !token.isExpired()) {
			requestCode(ZALO_LOGIN_CHANNEL.FACEBOOK, listener, "facebook", "access_token", token.getToken());
			return;
		}
		// Facebook's answer arrives only if the host activity passes its onActivityResult to
		// ZaloOAuth.onActivityResult.
		facebookCallbacks = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(facebookCallbacks, new FacebookCallback<LoginResult>() {
			public void onSuccess(LoginResult result) {
				requestCode(ZALO_LOGIN_CHANNEL.FACEBOOK, listener, "facebook", "access_token",
						AccessToken.getCurrentAccessToken().getToken());
			}

			public void onCancel() {
				listener.onAuthenError(Authenticator.ERROR_CANCELLED, "");
			}

			public void onError(FacebookException error) {
				listener.onAuthenError(ERROR_NO_ACCOUNT, String.valueOf(error.getMessage()));
			}
		});
		// Asks only for public_profile.
		LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
	}

	/** The phone's first Google account and its token from AccountManager. */
	public void authenticateWithGooglePlus(Activity activity, final OAuthCompleteListener listener) {
		final AccountManager manager = AccountManager.get(activity);
		Account[] accounts = manager.getAccountsByType("com.google");
		if (accounts.length == 0) {
			listener.onAuthenError(ERROR_NO_ACCOUNT, "Không có tài khoản Google");
			return;
		}
		// With several Google accounts, the first one listed is used.
		final Account account = accounts[0];
		listener.onStartLoading();
		new Thread() {
			public void run() {
				String token = null;
				try {
					// blockingGetAuthToken must not run on the main thread. Passing true lets the
					// system notify the user when consent is needed. Any failure leaves token
					// null.
					token = manager.blockingGetAuthToken(account, "oauth2:email", true);
				} catch (Exception e) {
				}
				final String accessToken = token;
				mainHandler.post(new Runnable() {
					public void run() {
						// Ends the loading begun above. requestCode then begins its own
						// start/finish pair.
						listener.onFinishLoading();
						if (accessToken == null) {
							listener.onAuthenError(ERROR_NO_ACCOUNT, "Không lấy được token Google");
						} else {
							requestCode(ZALO_LOGIN_CHANNEL.GOOGLE, listener, "google", "email",
									account.name, "access_token", accessToken);
						}
					}
				});
			}
		}.start();
	}

	public void authenticateWithZingMe(Activity activity, String user, String pass,
			OAuthCompleteListener listener) {
		requestCode(ZALO_LOGIN_CHANNEL.ZINGME, listener, "zing", "username", user, "password", pass);
	}

	/** Asks the server's per-channel endpoint for a code, stores it and answers the listener. */
	private void requestCode(final ZALO_LOGIN_CHANNEL channel, final OAuthCompleteListener listener,
			String path, final String... params) {
		// Called on the caller's thread. onFinishLoading comes later on the main thread.
		listener.onStartLoading();
		final HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST, OAUTH_URL + path);
		request.addParams("app_id", String.valueOf(appID));
		for (int i = 0; i < params.length; i += 2) {
			request.addParams(params[i], params[i + 1]);
		}
		new Thread() {
			public void run() {
				final JSONObject json = request.getJSON();
				mainHandler.post(new Runnable() {
					public void run() {
						listener.onFinishLoading();
						if (json == null) {
							listener.onAuthenError(ERROR_NO_NETWORK, "");
							return;
						}
						// A missing "error" counts as no network.
						int error = json.optInt("error", ERROR_NO_NETWORK);
						JSONObject data = json.optJSONObject("data");
						// Error 0 without "data" still fails, with an empty message when errorMsg
						// is absent.
						if (error != 0 || data == null) {
							listener.onAuthenError(error, json.optString("errorMsg"));
							return;
						}
						long uid = data.optLong("uid");
						String code = data.optString("code");
						// Saved before the listener hears, so the stored code is current inside
						// onGetOAuthComplete.
						saveLogin(channel, uid, code, data.optString("display_name"));
						listener.onGetOAuthComplete(uid, code, channel.toString());
					}
				});
			}
		}.start();
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Other request codes go to Facebook only after a Facebook login has been started.
		if (requestCode == Authenticator.ZALO_LOGIN_REQUEST) {
			authenticator.onActivityResult(activity, resultCode, data);
		} else if (facebookCallbacks != null) {
			facebookCallbacks.onActivityResult(requestCode, resultCode, data);
		}
	}
}
