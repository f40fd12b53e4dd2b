package com.ralravel.zalo.zalosdk.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.quadeno.farmeryz.R;
import com.ralravel.zalo.zalosdk.payment.direct.PaymentAlertDialog;
import com.zaltatia.social.ZaloMgr;

import host.Game;
import host.LoginEndpoints;
import host.NativeGame;
import host.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	static final long APP = 1234567890123456789L;
	/**
	 * Served entries are host, a space, then path, matched by exact string, so the space must
	 * stay.
	 */
	static final String OAUTH = "oauth.zaloapp.com /v2/";
	private Game game;

	@Before
	public void start() throws Exception {
		// These statics outlive a test in the same JVM, so each one is reset before Game.start()
		// reads them.
		LoginEndpoints.forceLogin = "";
		LoginEndpoints.channels = LoginEndpoints.CHANNELS;
		LoginEndpoints.loginInfoDown = false;
		LoginEndpoints.suspendedApps.clear();
		// Clears any Facebook session a previous test left, so the Facebook channel starts signed
		// out.
		LoginManager.getInstance().logOut();
		StandInServer.served.clear();
		// Started last so the game sees the reset endpoints and an empty served list.
		game = Game.start();
	}

	/**
	 * Only "matkhau1" is accepted as the password; the tests show "sai" is refused.
	 */
	static String form(String password) {
		return "https://oauth.zaloapp.com/v2/auth/login?app_id=" + APP
				+ "&pkg_name=com.quadeno.farmeryz&phone=0901234567&password=" + password;
	}

	/**
	 * Throws IndexOutOfBoundsException if no native call was made yet.
	 */
	private String last() {
		return NativeGame.calls.get(NativeGame.calls.size() - 1);
	}

	private Dialog webDialog() {
		// The web dialog is shown from queued work, so the looper runs before it is looked up.
		game.idle();
		Dialog d = Game.lastDialog();
		assertTrue(d instanceof ZaloWebLoginGateway && d.isShowing());
		return d;
	}

	private String loginOnWeb() throws Exception {
		ZaloMgr.login();
		webDialog();
		Game.web(form("matkhau1"));
		game.idle();
		String code = ZaloOAuth.Instance.getOAuthCode();
		// A web login reports the stored OAuth code with result 0.
		assertEquals("nativeZaloAuthenComplete(" + code + ", 0)", last());
		return code;
	}

	@Test
	public void loginOnTheWebThenWithTheStoredCode() throws Exception {
		String code = loginOnWeb();
		// the callback carrying the code is read in the app, never loaded over the network
		WebView page = (WebView) ((ViewGroup) Game.lastDialog().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(form("matkhau1"), shadowOf(page).getLastLoadedUrl());
		assertEquals("Đăng nhập thành công", Game.lastToast());
		assertEquals("ZALO", ZaloOAuth.Instance.getLastestLoginChannel());
		assertTrue(ZaloOAuth.Instance.getZaloId() > 0);
		// Counted so the second login can be shown to open no dialog of its own.
		int dialogs = ShadowDialog.getShownDialogs().size();
		NativeGame.calls.clear();
		ZaloMgr.login();
		game.idle();
		assertEquals("[nativeZaloAuthenComplete(" + code + ", 0)]", NativeGame.calls.toString());
		// The second login checks the stored code with the server instead of showing the form
		// again.
		assertTrue(StandInServer.served.contains(OAUTH + "mobile/validate_oauth_code"));
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void webLoginWrongPasswordThenCancelled() throws Exception {
		ZaloMgr.login();
		Dialog d = webDialog();
		assertTrue(StandInServer.served.contains(OAUTH + "auth"));
		Game.web(form("sai"));
		game.idle();
		assertTrue(d.isShowing());
		// A refused password keeps the dialog open and reports nothing to the game.
		assertTrue(NativeGame.calls.isEmpty());
		d.cancel();
		game.idle();
		// Cancelling reports an empty code with -1011.
		assertEquals("nativeZaloAuthenComplete(, -1011)", last());
		assertEquals("Đăng nhập không thành công", Game.lastToast());
	}

	@Test
	public void suspendedAppEndsTheWebLoginWith203() {
		LoginEndpoints.suspendedApps.add(String.valueOf(APP));
		ZaloMgr.login();
		game.idle();
		assertEquals("nativeZaloAuthenComplete(, 203)", last());
		// A suspended app gets 203 and the web dialog closes without input.
		assertFalse(Game.lastDialog().isShowing());
	}

	@Test
	public void zaloAppLoginAndCancel() {
		PackageInfo zalo = new PackageInfo();
		zalo.packageName = "com.zing.zalo";
		// With this package installed, login starts the Zalo app instead of the web dialog.
		shadowOf(game.activity.getPackageManager()).installPackage(zalo);
		ZaloMgr.login();
		game.idle();
		assertEquals("com.zing.zalo", game.lastStarted().getPackage());
		game.result(Activity.RESULT_OK, new Intent().putExtra("uid", "77").putExtra("code", "appcode"));
		assertEquals("nativeZaloAuthenComplete(appcode, 0)", last());
		// the stand-in server never issued "appcode", so the next login asks the app again
		ZaloMgr.login();
		game.idle();
		game.result(Activity.RESULT_CANCELED, null);
		// A cancelled app result reports an empty code with -1111.
		assertEquals("nativeZaloAuthenComplete(, -1111)", last());
		assertEquals("Hủy quá trình đăng nhập", Game.lastToast());
	}

	@Test
	public void validConnectedInit() throws Exception {
		ZaloMgr.validConnectedInit();
		game.idle();
		// With no login, the check reports 0 and "invalid".
		assertEquals("nativeValidConnectedInit(0, invalid)", last());
		String code = loginOnWeb();
		ZaloMgr.validConnectedInit();
		game.idle();
		assertEquals("nativeValidConnectedInit(1, " + code + ")", last());
	}

	@Test
	public void logOutClearsTheLogin() throws Exception {
		loginOnWeb();
		ZaloMgr.logOut();
		game.idle();
		assertEquals("Đăng xuất thành công", Game.lastToast());
		// Logging out empties the stored code, so the next check is invalid again.
		assertEquals("", ZaloOAuth.Instance.getOAuthCode());
		ZaloMgr.validConnectedInit();
		game.idle();
		assertEquals("nativeValidConnectedInit(0, invalid)", last());
	}

	@Test
	public void initializeSetsAppIdAndStartsTrackingAndResources() {
		assertEquals(APP, ZaloOAuth.Instance.getAppID());
		assertEquals(APP, ZaloSDKApplication.appID);
		assertTrue(StandInServer.served.contains("gw.credits.zaloapp.com /configuration/getUpdate"));
		assertTrue(StandInServer.served.toString().contains("tracking.service.example"));
	}

	/** Opens the login screen with the game's listener as the authenticator's, and waits. */
	private ActivityController<LoginActivity> open() {
		// The cancelled web login leaves the game's listener in place; clearing calls drops its
		// -1011.
		ZaloMgr.login();
		webDialog().cancel();
		game.idle();
		NativeGame.calls.clear();
		return reopen();
	}

	private ActivityController<LoginActivity> reopen() {
		ActivityController<LoginActivity> c = Game.open(LoginActivity.class, new Intent());
		game.idle();
		return c;
	}

	private static View cell(Activity a, int row, int column) {
		// Each child of loginContainer is a row; channel cells sit at columns 0 and 2.
		return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.loginContainer)).getChildAt(row)).getChildAt(column);
	}

	private void click(Activity a, int row, int column) {
		cell(a, row, column).performClick();
		game.idle();
	}

	@Test
	public void loginScreenLaysOutChannelsAndLogsInAsGuest() {
		LoginActivity a = open().get();
		ViewGroup rows = (ViewGroup) a.findViewById(R.id.loginContainer);
		assertEquals(3, rows.getChildCount());
		String[] tags = { "guest", "zalo", "facebook", "google", "zing" };
		// Channel i is at row i / 2, column i % 2 * 2; e.g. i = 3 gives row 1, column 2
		// ("google").
		for (int i = 0; i < 5; i++)
			assertEquals(tags[i], cell(a, i / 2, i % 2 * 2).getTag());
		assertEquals(3, ((ViewGroup) rows.getChildAt(2)).getChildCount());
		click(a, 0, 0);
		assertEquals("nativeZaloAuthenComplete(" + ZaloOAuth.Instance.getOAuthCode() + ", 0)", last());
		assertEquals("GUEST", ZaloOAuth.Instance.getLastestLoginChannel());
		assertTrue(a.isFinishing());
	}

	@Test
	public void guestLoginChecksLastChannelAndWarnsOnSecondAndThird() {
		ActivityController<LoginActivity> c = open();
		click(c.get(), 0, 0);
		String code = ZaloOAuth.Instance.getOAuthCode();
		// The screen is destroyed and served cleared, so the reopened screen shows which requests
		// it makes itself.
		c.pause().stop().destroy();
		StandInServer.served.clear();
		c = reopen();
		click(c.get(), 0, 0);
		assertEquals("nativeZaloAuthenComplete(" + code + ", 0)", last());
		// The second guest login reuses the stored code without calling the guest endpoint.
		assertFalse(StandInServer.served.contains(OAUTH + "mobile/guest"));
		assertTrue(c.get().isFinishing());
		ZaloMgr.logOut();
		// After a logout, these two guest logins each show the warning before any native call; the
		// positive button goes on.
		for (int login = 2; login <= 3; login++) {
			NativeGame.calls.clear();
			click(c.get(), 0, 0);
			AlertDialog warning = (AlertDialog) Game.lastDialog();
			assertTrue(warning instanceof PaymentAlertDialog);
			assertEquals("Tài khoản chơi ngay sẽ mất khi đổi máy", shadowOf(warning).getMessage());
			assertTrue(NativeGame.calls.isEmpty());
			warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			game.idle();
			assertTrue(last().endsWith(", 0)"));
			ZaloMgr.logOut();
		}
		// A guest login after those two shows no warning.
		NativeGame.calls.clear();
		click(c.get(), 0, 0);
		assertFalse(Game.lastDialog() instanceof PaymentAlertDialog && Game.lastDialog().isShowing());
		assertTrue(last().endsWith(", 0)"));
	}

	@Test
	public void channelsKeptUntilExpiryAndForceLogin() {
		// A forced channel logs in at once; the reopened screen uses the kept channels without
		// asking login-info again.
		LoginEndpoints.forceLogin = "guest";
		open().pause().stop().destroy();
		StandInServer.served.clear();
		reopen();
		assertFalse(StandInServer.served.contains(OAUTH + "mobile/login-info"));
		assertTrue(StandInServer.served.contains(OAUTH + "mobile/guest"));
		assertTrue(last().endsWith(", 0)"));
	}

	@Test
	public void unknownChannelsAreSkippedAndAForcedChannelNotListedIsIgnored() {
		// "instagram" is not a known channel and is skipped: three channels fill two rows.
		LoginEndpoints.channels = "\"guest\",\"zalo\",\"instagram\",\"facebook\"";
		LoginEndpoints.forceLogin = "zing";
		// "zing" is forced but not listed, so the screen stays open.
		open().pause().stop().destroy();
		LoginActivity a = reopen().get();
		assertFalse(a.isFinishing());
		assertEquals(2, ((ViewGroup) a.findViewById(R.id.loginContainer)).getChildCount());
		assertEquals("facebook", cell(a, 1, 0).getTag());
	}

	@Test
	public void serverFailureShowsRetryAndRetryFetchesAgain() {
		// A failed login-info request shows the retry view instead of channels.
		LoginEndpoints.loginInfoDown = true;
		LoginActivity a = open().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.retry_container).getVisibility());
		LoginEndpoints.loginInfoDown = false;
		a.findViewById(R.id.retry).performClick();
		game.idle();
		assertEquals(View.GONE, a.findViewById(R.id.retry_container).getVisibility());
		assertEquals(3, ((ViewGroup) a.findViewById(R.id.loginContainer)).getChildCount());
	}

	@Test
	public void zingIdForm() {
		LoginActivity a = open().get();
		click(a, 2, 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.loginZingIDForm).getVisibility());
		// Empty fields show an alert and nothing reaches the game.
		a.findViewById(R.id.submit).performClick();
		assertEquals("Vui lòng nhập tên tài khoản và mật khẩu", shadowOf((AlertDialog) Game.lastDialog()).getMessage());
		((EditText) a.findViewById(R.id.userName)).setText("zingplayer");
		((EditText) a.findViewById(R.id.userPass)).setText("sai");
		a.findViewById(R.id.submit).performClick();
		game.idle();
		// A refused Zing ID password reports an empty code with -1201.
		assertEquals("nativeZaloAuthenComplete(, -1201)", last());
		((EditText) a.findViewById(R.id.userPass)).setText("matkhau1");
		a.findViewById(R.id.submit).performClick();
		game.idle();
		assertEquals("ZINGME", ZaloOAuth.Instance.getLastestLoginChannel());
		// A successful Zing ID login keeps the user name in zacPref under zing_me_acc.
		assertEquals("zingplayer", a.getSharedPreferences("zacPref", Context.MODE_PRIVATE).getString("zing_me_acc", ""));
		assertTrue(last().endsWith(", 0)"));
	}

	@Test
	public void zaloFacebookAndGoogleChannels() {
		LoginActivity a = open().get();
		// Cell (0, 2) is the zalo channel; its web dialog is cancelled to go on.
		click(a, 0, 2);
		webDialog().cancel();
		click(a, 1, 0);
		Intent signIn = game.lastStarted();
		assertEquals(LoginManager.ACTION_SIGN_IN, signIn.getAction());
		// Feeds the result Facebook's sign-in screen would return.
		shadowOf(a).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("access_token", "fbtok"));
		game.idle();
		assertEquals("FACEBOOK", ZaloOAuth.Instance.getLastestLoginChannel());
		assertTrue(last().endsWith(", 0)"));
		a = reopen().get();
		click(a, 1, 2);
		// With no Google account on the device, the channel reports -1112.
		assertEquals("nativeZaloAuthenComplete(, -1112)", last());
		Account google = new Account("an@gmail.com", "com.google");
		AccountManager am = AccountManager.get(a);
		shadowOf(am).addAccount(google);
		// The Google channel reads a token for the "oauth2:email" scope.
		am.setAuthToken(google, "oauth2:email", "gtok");
		click(a, 1, 2);
		assertEquals("GOOGLE", ZaloOAuth.Instance.getLastestLoginChannel());
		assertTrue(last().endsWith(", 0)"));
	}
}
