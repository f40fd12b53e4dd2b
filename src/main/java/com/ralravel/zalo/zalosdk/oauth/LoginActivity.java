/*
 * An Android login screen that offers a set of login channels, either fetched from a server or
 * cached in the "zacPref" shared preferences, and starts a ZaloOAuth login for the one tapped.
 * onCreate checks the cached expiry time. It either runs GetLoginChannelTask or rebuilds the
 * two-column button grid from the cached array and applies the cached forceLogin. A tap goes
 * through onClick, which reuses a still-valid session from the same last channel or starts a new
 * login through trapListener; Zing ID first opens an in-screen credential form. LoginListener
 * passes each result to the listener taken from the authenticator and closes the screen on
 * success, and forceOffActivity can finish the currently resumed instance from elsewhere.
 */
package com.ralravel.zalo.zalosdk.oauth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralravel.zalo.devicetrackingsdk.Constants;
import com.ralravel.zalo.zalosdk.common.DimensionHelper;
import com.ralravel.zalo.zalosdk.common.Utils;
import com.ralravel.zalo.zalosdk.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.payment.direct.PaymentAlertDialog;
import com.quadeno.farmeryz.R;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements OnClickListener {

	/**
	 * A receiver whose onReceive does nothing. forceOffActivity tries to unregister it from the
	 * tracked instance and ignores any exception, such as the one Android throws when it is not
	 * registered.
	 */
	private static BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	private static LoginActivity loginActivity = null;

	/**
	 * When no instance is tracked, the unregister call throws inside the try, and the null check
	 * below then skips finishing.
	 */
	public static void forceOffActivity() {
		try {
			loginActivity.unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		if (loginActivity != null) {
			loginActivity.finish();
			loginActivity = null;
		}
	}

	/**
	 * The authenticator's completion listener, fetched in onCreate. Every LoginListener forwards
	 * its errors and completions here, so it must be set before any login starts.
	 */
	OAuthCompleteListener listener;
	LinearLayout loginContainer;
	ProgressBar progress_loading;
	LinearLayout retryContainer;
	TextView retryButton;
	/**
	 * Pixel value from DimensionHelper.getPixelPadding, used as the unit for every size in the
	 * grid; for example, the minimum cell width is 110 times this value.
	 */
	int oneDp;
	View header_line;
	View back_login_form;
	View loginZingIDForm;
	Button submitZingMeButton;
	TextView title;
	/**
	 * Position in loginContainer where the next grid row is inserted. It is incremented per row,
	 * so rows stay in order and sit ahead of any children the layout already had.
	 */
	int viewIndex = 0;
	/**
	 * The channel buttons are assigned only in setUpLayout and only for channels in the list, so
	 * the ones not offered stay null, which forceLogin relies on.
	 */
	View lg_zalo;
	View lg_fb;
	View lg_zing;
	String zingIDUserName;
	View lg_guest;
	View lg_google;
	/**
	 * Guest logins counted across screen instances: loaded from preferences in onCreate, saved in
	 * onStop, and used to decide when trapListener shows warningMsg.
	 */
	int guest_login_count;
	String warningMsg;
	String guest_channel_title;
	/**
	 * Zing ID account last typed into the form. It is stored as "zing_me_acc" only when a ZINGME
	 * login completes.
	 */
	String zing_me_acc;

	@Override
	protected void onResume() {
		// A static reference to the resumed instance lets forceOffActivity close it from outside.
		// It is cleared there, or when this instance is destroyed.
		loginActivity = this;
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Cleared only when the static field still points at this instance, so a newer resumed
		// instance is not dropped by an older one's destruction.
		if (loginActivity == this)
			loginActivity = null;
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Saved on every stop with a synchronous commit, so the next instance's onCreate reads the
		// updated count.
		getSharedPreferences("zacPref", Context.MODE_PRIVATE).edit()
				.putInt("guest_login_count", guest_login_count).commit();
		super.onStop();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {

		// Every activity result is handed to ZaloOAuth together with this activity before the
		// default handling runs.
		ZaloOAuth.Instance.onActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		listener = ZaloOAuth.Instance.getAuthenticator()
				.getOAuthCompleteListener();

		// Default guest button label; a non-empty "guest_channel_title" string in the "bundle"
		// extra replaces it.
		guest_channel_title = "Chơi ngay";
		Intent intent = this.getIntent();
		if (intent != null) {
			if (intent.hasExtra("bundle")) {
				Bundle bundle = intent.getBundleExtra("bundle");
				if (bundle != null) {
					// A resource id of 0 means no custom background, and the layout's own is kept.
					int bg = bundle.getInt("background", 0);
					if (bg != 0) {
						View loginForm = findViewById(R.id.login_form);
						loginForm.setBackgroundResource(bg);
					}
					// A value that is not a String makes the cast throw; the exception is
					// swallowed and the default title stays.
					try {
						if (!TextUtils.isEmpty((String) bundle
								.get("guest_channel_title"))) {
							guest_channel_title = (String) bundle
									.get("guest_channel_title");
						}
					} catch (Exception e) {
					}

				}
			}
		}
		oneDp = (int) DimensionHelper.getPixelPadding(this);
		loginContainer = (LinearLayout) findViewById(R.id.loginContainer);
		retryContainer = (LinearLayout) findViewById(R.id.retry_container);
		header_line = findViewById(R.id.header_line);
		back_login_form = findViewById(R.id.back_login_form);
		title = (TextView) findViewById(R.id.title);
		loginZingIDForm = findViewById(R.id.loginZingIDForm);
		progress_loading = (ProgressBar) findViewById(R.id.progress_loading);
		retryButton = (TextView) findViewById(R.id.retry);
		retryButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled until onPostExecute enables it again, so repeated taps do not start
				// parallel fetches.
				retryButton.setEnabled(false);
				GetLoginChannelTask task = new GetLoginChannelTask();
				task.execute();
			}
		});
		back_login_form.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				disableZingIDForm();
			}
		});
		submitZingMeButton = (Button) findViewById(R.id.submit);
		submitZingMeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String username = ((EditText) findViewById(R.id.userName))
						.getText().toString().trim();
				String pass = ((EditText) findViewById(R.id.userPass)).getText()
						.toString().trim();

				// Both fields are trimmed first, so input made only of spaces counts as empty and
				// shows the alert instead of logging in.
				if (TextUtils.isEmpty(username) || TextUtils.isEmpty(pass)) {
					Utils.showAlertDialog(LoginActivity.this,
							"Vui lòng nhập tên tài khoản và mật khẩu", null);
					return;
				}
				// Kept so LoginListener can persist the account once the ZINGME login completes.
				zing_me_acc = username;
				trapListener(username, pass);
			}
		});
		SharedPreferences pref = getSharedPreferences("zacPref",
				Context.MODE_PRIVATE);
		// A missing key reads as 0, which is always in the past, so a first run fetches from the
		// server.
		long expiredTime = pref.getLong("login_channel_expiredTime", 0);
		String arrayString = pref.getString("login_channel_array", "[]");
		// Used by enableZingIDForm to prefill the user name field when it is empty.
		zingIDUserName = pref.getString("acn", "");
		zing_me_acc = pref.getString("zing_me_acc", "");
		guest_login_count = pref.getInt("guest_login_count", 0);
		warningMsg = pref.getString("warningMsg", "");
		String forceLogin = pref.getString("forceLogin", "");
		// Example: a stored expiry of 1000 with the current time at 2000 triggers a fetch.
		// forceLogin is applied only on the cached path below; a fresh fetch just stores it for
		// the next creation.
		if (expiredTime <= System.currentTimeMillis()) {
			GetLoginChannelTask task = new GetLoginChannelTask();
			task.execute();
		} else {
			try {
				// A malformed cached string only prints a stack trace, leaving the channel grid
				// empty.
				setUpLayout(new JSONArray(arrayString));
				forceLogin(forceLogin);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void forceLogin(String forceLogin) {
		// The channel is simulated through its button, so the normal online check and last-channel
		// check in onClick still run. A channel missing from the list has no button and is skipped.
		if (forceLogin.equals("zing") && lg_zing != null)
			lg_zing.performClick();
		else if (forceLogin.equals("zalo") && lg_zalo != null)
			lg_zalo.performClick();
		else if (forceLogin.equals("facebook") && lg_fb != null)
			lg_fb.performClick();
		else if (forceLogin.equals("google") && lg_google != null)
			lg_google.performClick();
		else if (forceLogin.equals("guest") && lg_guest != null)
			lg_guest.performClick();
	}

	@Override
	public void onBackPressed() {
		// super is never called, so Back never closes this screen. When neither the channel list
		// nor the spinner is shown (the Zing ID form or the retry view), it switches to the
		// channel list.
		if (!loginContainer.isShown() && !progress_loading.isShown()) {
			disableZingIDForm();
		}
	}

	private void disableZingIDForm() {
		title.setText("Đăng nhập");
		header_line.setBackgroundColor(Color.parseColor("#2196F3"));
		loginContainer.setVisibility(View.VISIBLE);
		loginZingIDForm.setVisibility(View.GONE);
	}

	/**
	 * The saved "acn" name fills the field only if the user has not typed anything, so a
	 * half-typed entry survives going back and forth.
	 */
	private void enableZingIDForm() {
		title.setText("Đăng nhập bằng Zing ID");
		header_line.setBackgroundColor(Color.parseColor("#009ddc"));
		loginContainer.setVisibility(View.GONE);
		loginZingIDForm.setVisibility(View.VISIBLE);
		String username = ((EditText) findViewById(R.id.userName)).getText()
				.toString().trim();
		if (TextUtils.isEmpty(username))
			((EditText) findViewById(R.id.userName))
					.setText(zingIDUserName);
	}

	/**
	 * Starts a fresh login for every channel except Zing ID, each with its own LoginListener.
	 */
	private void trapListener(ZaloOAuth.ZALO_LOGIN_CHANNEL zalo) {
		switch (zalo) {
		case GUEST:
			// Counts guest taps, capped here at 2. Trace from 0: tap 1 goes straight to login with
			// count 1. Tap 2 raises it to 2 and warns; OK makes it 3 and logs in. Tap 3 keeps 3,
			// warns again, and OK makes it 4. From then on the login is direct. Cancel leaves the
			// count unchanged, so the same warning returns on the next tap.
			if (guest_login_count < 2)
				guest_login_count++;

			if (guest_login_count == 2 || guest_login_count == 3) {
				Utils.showAlertDialog(LoginActivity.this, warningMsg,
						"Tiếp tục", new PaymentAlertDialog.OnOkListener() {

							@Override
							public void onOK() {
								guest_login_count++;
								ZaloOAuth.Instance.authenticateWithGuest(
										LoginActivity.this, new LoginListener(
												LoginActivity.this));
							}
						}, new PaymentAlertDialog.OnCancelListener() {

							@Override
							public void onCancel() {

							}
						});
			} else {
				ZaloOAuth.Instance.authenticateWithGuest(LoginActivity.this,
						new LoginListener(this));
			}
			break;
		case ZALO:
			ZaloOAuth.Instance
					.authenticate(LoginActivity.this, new LoginListener(this));
			break;
		case FACEBOOK:
			ZaloOAuth.Instance.authenticateWithFacebook(LoginActivity.this,
					new LoginListener(this));
			break;
		// GOOGLE has no break and falls into default, which only breaks.
		case GOOGLE:
			ZaloOAuth.Instance.authenticateWithGooglePlus(LoginActivity.this,
					new LoginListener(this));
		default:
			break;
		}
	}

	/**
	 * Zing ID login using the credentials checked by the submit button handler.
	 */
	private void trapListener(String username, String pass) {
		ZaloOAuth.Instance.authenticateWithZingMe(LoginActivity.this, username,
				pass, new LoginListener(this));
	}

	@Override
	public void onClick(View v) {
		// This check runs before everything, including the simulated clicks from forceLogin, so
		// being offline stops those too.
		if (!Utils.isOnline(this)) {
			Toast.makeText(this,
					"Mạng không ổn định. Vui lòng thử lại sau.",
					Toast.LENGTH_SHORT).show();
			return;
		}

		// The tag is the lowercase channel name set by setUpLayout. The last channel is compared
		// as an uppercase name, and "zing" matches "ZINGME".
		String tag = (String) v.getTag();
		String lastestLoginChannel = ZaloOAuth.Instance
				.getLastestLoginChannel();
		if (lastestLoginChannel == null) {
			lastestLoginChannel = "";
		}
		// If the last login used this same channel, the existing session is checked first and,
		// when valid, completes like a new login (listener, Zing account, screen closed).
		// Otherwise a new login for the channel starts.
		if (tag.equals("guest")) {
			if ("GUEST".equals(lastestLoginChannel)) {
				ZaloOAuth.Instance
						.isAuthenticate(new ZaloOAuth.ValidateOAuthCodeCallback() {

							@Override
							public void onValidateComplete(
									boolean isValidAuthen, int errorCode,
									long uId, String oauthCode) {
								if (isValidAuthen) {
									new LoginListener(LoginActivity.this).onGetOAuthComplete(uId,
											oauthCode,
											ZaloOAuth.ZALO_LOGIN_CHANNEL.GUEST.toString());
								} else {
									trapListener(ZaloOAuth.ZALO_LOGIN_CHANNEL.GUEST);
								}
							}
						});
			} else {
				trapListener(ZaloOAuth.ZALO_LOGIN_CHANNEL.GUEST);
			}
		} else if (tag.equals("zalo")) {
			if ("ZALO".equals(lastestLoginChannel)) {
				ZaloOAuth.Instance
						.isAuthenticate(new ZaloOAuth.ValidateOAuthCodeCallback() {

							@Override
							public void onValidateComplete(
									boolean isValidAuthen, int errorCode,
									long uId, String oauthCode) {
								if (isValidAuthen) {
									new LoginListener(LoginActivity.this).onGetOAuthComplete(uId,
											oauthCode,
											ZaloOAuth.ZALO_LOGIN_CHANNEL.ZALO.toString());
								} else {
									trapListener(ZaloOAuth.ZALO_LOGIN_CHANNEL.ZALO);
								}
							}
						});
			} else {
				trapListener(ZaloOAuth.ZALO_LOGIN_CHANNEL.ZALO);
			}
		} else if (tag.equals("facebook")) {
			if ("FACEBOOK".equals(lastestLoginChannel)) {
				ZaloOAuth.Instance
						.isAuthenticate(new ZaloOAuth.ValidateOAuthCodeCallback() {

							@Override
							public void onValidateComplete(
									boolean isValidAuthen, int errorCode,
									long uId, String oauthCode) {
								if (isValidAuthen) {
									new LoginListener(LoginActivity.this).onGetOAuthComplete(uId,
											oauthCode,
											ZaloOAuth.ZALO_LOGIN_CHANNEL.FACEBOOK.toString());
								} else {
									trapListener(ZaloOAuth.ZALO_LOGIN_CHANNEL.FACEBOOK);
								}
							}
						});
			} else {
				trapListener(ZaloOAuth.ZALO_LOGIN_CHANNEL.FACEBOOK);
			}

		} else if (tag.equals("zing")) {
			if ("ZINGME".equals(lastestLoginChannel)) {
				ZaloOAuth.Instance
						.isAuthenticate(new ZaloOAuth.ValidateOAuthCodeCallback() {

							@Override
							public void onValidateComplete(
									boolean isValidAuthen, int errorCode,
									long uId, String oauthCode) {
								if (isValidAuthen) {
									new LoginListener(LoginActivity.this).onGetOAuthComplete(uId,
											oauthCode,
											ZaloOAuth.ZALO_LOGIN_CHANNEL.ZINGME.toString());
								} else {
									// A session that is no longer valid opens the credential form
									// instead of starting a login, because Zing ID needs a user
									// name and password.
									enableZingIDForm();
								}
							}
						});

			} else {
				enableZingIDForm();
			}

		} else if (tag.equals("google")) {
			if ("GOOGLE".equals(lastestLoginChannel)) {
				ZaloOAuth.Instance
						.isAuthenticate(new ZaloOAuth.ValidateOAuthCodeCallback() {

							@Override
							public void onValidateComplete(
									boolean isValidAuthen, int errorCode,
									long uId, String oauthCode) {
								if (isValidAuthen) {
									new LoginListener(LoginActivity.this).onGetOAuthComplete(uId,
											oauthCode,
											ZaloOAuth.ZALO_LOGIN_CHANNEL.GOOGLE.toString());
								} else {
									trapListener(ZaloOAuth.ZALO_LOGIN_CHANNEL.GOOGLE);
								}
							}
						});
			} else {
				trapListener(ZaloOAuth.ZALO_LOGIN_CHANNEL.GOOGLE);
			}
		}
	}

	/**
	 * cell dung de can width va layout, giup cho login_channel cach deu nhau
	 */
	private View setUpEmptyCell() {
		// Same weight, minimum width and padding as a login cell but with no background or
		// content, so a lone last cell still takes only half the row.
		RelativeLayout wrapCell = new RelativeLayout(this);
		LinearLayout.LayoutParams lpWrapCell = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lpWrapCell.weight = 1;
		wrapCell.setMinimumWidth(oneDp * 110);
		wrapCell.setPadding(5 * oneDp, 5 * oneDp, 5 * oneDp, 5 * oneDp);
		wrapCell.setLayoutParams(lpWrapCell);
		return wrapCell;

	}

	/**
	 * setuplayout cho button android
	 */
	private View setUpCellLogin(String string, int colorBackground,
			int iconType) {
		// Width 0 with weight 1 splits the row equally between cells, with 110 units as the
		// minimum width.
		RelativeLayout wrapCell = new RelativeLayout(this);
		LinearLayout.LayoutParams lpWrapCell = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lpWrapCell.weight = 1;
		wrapCell.setMinimumWidth(oneDp * 110);
		wrapCell.setBackgroundColor(colorBackground);
		wrapCell.setPadding(5 * oneDp, 5 * oneDp, 5 * oneDp, 5 * oneDp);
		wrapCell.setLayoutParams(lpWrapCell);

		ImageView iconLogin = new ImageView(this);
		// A 30-unit square icon on the left. The text margin of 40 units below keeps the label
		// clear of it.
		RelativeLayout.LayoutParams lpIcon = new RelativeLayout.LayoutParams(oneDp * 30, oneDp * 30);
		lpIcon.addRule(RelativeLayout.CENTER_VERTICAL);
		iconLogin.setImageResource(iconType);
		iconLogin.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iconLogin.setLayoutParams(lpIcon);

		TextView channelText = new TextView(this);
		RelativeLayout.LayoutParams lpText = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpText.addRule(RelativeLayout.CENTER_VERTICAL);
		lpText.setMargins(oneDp * 40, 0, 0, 0);
		// Color.parseColor accepts named colors such as "white" as well as hex strings.
		channelText.setTextColor(Color.parseColor("white"));
		channelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		channelText.setText(string);
		channelText.setLayoutParams(lpText);

		wrapCell.addView(iconLogin);
		wrapCell.addView(channelText);
		return wrapCell;
	}

	/**
	 * Ve ra column ngan cach giua 2 button
	 */
	private View setUpColumnMidle() {
		// Spacer 20 units wide and one unit high, placed between the two cells of a row.
		View columnMidle = new View(this);
		LinearLayout.LayoutParams lpWrapCell = new LinearLayout.LayoutParams(20 * oneDp, oneDp);
		columnMidle.setLayoutParams(lpWrapCell);
		return columnMidle;
	}

	/**
	 * setup layout choi ngay, zalo, fb, google, zingme tu arrayChannel
	 * 
	 * @param arrayChannel
	 */
	private void setUpLayout(JSONArray arrayChannel) {
		if (arrayChannel == null)
			return;
		// Any exception, such as a non-string entry, ends the build silently, keeping the rows
		// already added.
		try {
			int length = arrayChannel.length();
			// Rounds up to whole rows of two; for example, 5 channels give 2 + 1 = 3 rows.
			int num_row = length / 2 + length % 2;
			for (int row = 0; row < num_row; row++) {
				LinearLayout layoutWrapCells = new LinearLayout(
						LoginActivity.this);
				LinearLayout.LayoutParams lpsurroundCell = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutWrapCells.setLayoutParams(lpsurroundCell);
				layoutWrapCells.setOrientation(LinearLayout.HORIZONTAL);
				layoutWrapCells.setPadding(20 * oneDp, 0, 20 * oneDp,
						10 * oneDp);
				int columnInRow = 0;
				// Row r reads entries 2r and 2r+1, stopping early at the array end.
				for (int column = row * 2; column < row * 2 + 2
						&& column < length; column++) {
					columnInRow++;
					String channel = arrayChannel.getString(column);
					View lg = null;

					String channelTitle = "";
					int colorBackground = 0;
					int iconType = 0;

					if (channel.equals("zalo")) {
						channelTitle = "Zalo";
						// Colors are in ARGB hex form, so the leading byte sets the cell's
						// transparency.
						colorBackground = Color.parseColor("#D92196F3");
						iconType = R.drawable.ic_play_zalo;
						lg = lg_zalo = setUpCellLogin(channelTitle,
								colorBackground, iconType);
					} else if (channel.equals("facebook")) {
						channelTitle = "Facebook";
						colorBackground = Color.parseColor("#D91949AE");
						iconType = R.drawable.ic_play_fb;
						lg = lg_fb = setUpCellLogin(channelTitle,
								colorBackground, iconType);
					} else if (channel.equals("google")) {
						channelTitle = "Google";
						colorBackground = Color.parseColor("#D9FF6E40");
						iconType = R.drawable.ic_play_google;
						lg = lg_google = setUpCellLogin(channelTitle,
								colorBackground, iconType);
					} else if (channel.equals("zing")) {
						channelTitle = "Zing ID";
						colorBackground = Color.parseColor("#D9009ddc");
						iconType = R.drawable.ic_play_zing;
						lg = lg_zing = setUpCellLogin(channelTitle,
								colorBackground, iconType);
					} else if (channel.equals("guest")) {
						channelTitle = guest_channel_title;
						colorBackground = Color.parseColor("#D9FF9800");
						iconType = R.drawable.ic_play;
						lg = lg_guest = setUpCellLogin(channelTitle,
								colorBackground, iconType);
					}
					// A channel name other than the five handled above has no cell and is skipped.
					if (lg == null) {
						columnInRow--;
						continue;
					}
					lg.setTag(channel);
					lg.setOnClickListener(this);
					layoutWrapCells.addView(lg);
					// The spacer follows the entry at the even index, the left slot of its row.
					if (column % 2 == 0) {
						layoutWrapCells.addView(setUpColumnMidle());
					}
				}
				// columnInRow counts the cells actually added. A count of one gets an empty cell
				// for the right half; for example, with 5 channels, the third row holds entry 4, a
				// spacer and an empty cell.
				if (columnInRow % 2 != 0) {
					layoutWrapCells.addView(setUpEmptyCell());
				}

				loginContainer.addView(layoutWrapCells, viewIndex);
				viewIndex++;
			}
		} catch (Exception e) {
		}
	}

	class GetLoginChannelTask extends AsyncTask<Void, Void, JSONObject> {
		String URL = "https://oauth.zaloapp.com/v2/mobile/login-info";

		@Override
		protected void onPreExecute() {
			// Only the spinner is visible while the request runs; the list and the retry view are
			// hidden.
			progress_loading.setVisibility(View.VISIBLE);
			loginContainer.setVisibility(View.GONE);
			retryContainer.setVisibility(View.GONE);
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject jsonObject = null;
			try {
				HttpClientRequest httpClient = new HttpClientRequest(
						HttpClientRequest.Type.GET, URL);
				// The app id, SDK version, signing hash and package name are sent as query
				// parameters on the GET request.
				httpClient.addParams("app_id",
						String.valueOf(ZaloSDKApplication.appID));
				httpClient.addParams("version",
						Constants.VERSION);
				httpClient.addParams("sign_key",
						Utilities.getApplicationHashKey(LoginActivity.this));
				httpClient.addParams("pkg_name",
						Utilities.getApplicationPackageName(LoginActivity.this));
				httpClient.addParams("frm", "sdk");
				jsonObject = httpClient.getJSON();
			} catch (Exception e) {

			}
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			progress_loading.setVisibility(View.GONE);
			// Re-enabled whatever the outcome, so the retry button works again if the retry view
			// is shown.
			retryButton.setEnabled(true);
			if (result != null) {
				try {
					// Only "error" equal to 0 builds the grid. A missing key throws and, like any
					// other code, leads to the retry view.
					int error_code = result.getInt("error");
					if (error_code == 0) {
						loginContainer.setVisibility(View.VISIBLE);

						JSONObject data = result.getJSONObject("data");
						JSONArray channels = data.getJSONArray("channels");
						// The server's expiredTime is added to the current wall-clock time, so the
						// stored value is an absolute time. onCreate compares it against
						// currentTimeMillis in the same unit.
						long expiredTime = data.getLong("expiredTime")
								+ System.currentTimeMillis();
						// getString throws when "forceLogin" is absent, which sends control to the
						// catch and shows the retry view.
						String force_login = data.getString("forceLogin");
						// optString returns an empty string when "warningMsg" is missing.
						warningMsg = result.optString("warningMsg");

						SharedPreferences.Editor edit = getSharedPreferences("zacPref",
								Context.MODE_PRIVATE).edit();
						edit.putLong("login_channel_expiredTime", expiredTime);
						edit.putString("login_channel_array",
								channels.toString());
						edit.putString("forceLogin", force_login);
						edit.putString("warningMsg", warningMsg);
						edit.commit();
						// The grid is built only after the channels, expiry, forceLogin and
						// warning are saved, so the next onCreate within the expiry can rebuild it
						// without a request.
						setUpLayout(channels);
					} else {
						retryContainer.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					retryContainer.setVisibility(View.VISIBLE);
					e.printStackTrace();
				}

			} else {
				retryContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Per-login callback holding the activity weakly; it shows a progress dialog while loading and
	 * passes results on to the outer listener.
	 */
	private class LoginListener extends OAuthCompleteListener {
		private WeakReference<ProgressDialog> dialog;
		private WeakReference<Activity> callerActivity;
		ProgressDialog pd;

		public LoginListener(Activity activity) {
			callerActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void onAuthenError(int errorCode, String message) {
			listener.onAuthenError(errorCode, message);
		}

		@Override
		public void onGetOAuthComplete(long uid, String accessToken,
				String channel) {
			// A ZINGME login saves the typed account; a login on any other channel clears the
			// saved account.
			if (channel.equals("ZINGME"))
				getSharedPreferences("zacPref", Context.MODE_PRIVATE).edit()
						.putString("zing_me_acc", zing_me_acc).commit();
			else
				getSharedPreferences("zacPref", Context.MODE_PRIVATE).edit()
						.putString("zing_me_acc", "").commit();
			listener.onGetOAuthComplete(uid, accessToken, channel);
			// The outer listener is told first, then this screen closes.
			finish();
		}

		@Override
		public void onStartLoading() {
			try {
				// A new dialog is made for each loading phase; it is shown only if the activity
				// still exists and is not finishing.
				if (callerActivity.get() == null)
					return;
				dialog = new WeakReference<ProgressDialog>(new ProgressDialog(
						callerActivity.get()));
				dialog.get().setTitle("");
				dialog.get().setCancelable(false);
				dialog.get().setMessage("Đang xử lý");
				if (callerActivity.get() != null
						&& !callerActivity.get().isFinishing()) {
					dialog.get().show();
				}
			} catch (Exception e) {
			}

		}

		@Override
		public void onFinishLoading() {
			try {
				if (callerActivity.get() == null
						|| callerActivity.get().isFinishing()) {
					return;
				}
				// If onStartLoading returned before creating a dialog, this call throws and the
				// exception is ignored.
				dialog.get().dismiss();
			} catch (Exception e) {
			}
		}
	}
}
