package com.zaltatia.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;

import host.Game;
import host.NativeGame;
import host.StandInServer;
import host.ZingEndpoints;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test starts the game afresh and signs out any session left by an earlier test.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	private Game game;

	@Before
	public void start() throws Exception {
		game = Game.start();
		LoginManager.getInstance().logOut();
	}

	/** Signs in through the sign-in service's answer; extras are key, value pairs. */
	private void signIn(String... extras) {
		FacebookMgr.login();
		game.idle();
		assertEquals(LoginManager.ACTION_SIGN_IN, game.lastStarted().getAction());
		Intent data = new Intent();
		// Extras come in key, value pairs; an odd count throws.
		for (int i = 0; i < extras.length; i += 2)
			data.putExtra(extras[i], extras[i + 1]);
		// Delivered as the sign-in activity's result.
		game.result(Activity.RESULT_OK, data);
	}

	@Test
	public void loginSendsTheTokenToNative() {
		signIn("access_token", "tokA");
		assertEquals("Đăng nhập thành công", Game.lastToast());
		assertTrue(NativeGame.calls.contains("nativeSetTokenFacebook(tokA)"));
		assertEquals("tokA", FacebookMgr.getTokenFacebook());
	}

	@Test
	public void loginCancelledOrFailed() {
		FacebookMgr.login();
		game.idle();
		game.result(Activity.RESULT_CANCELED, null);
		assertEquals("Hủy đăng nhập", Game.lastToast());
		// RESULT_OK without a token is a failed sign-in
		FacebookMgr.login();
		game.idle();
		game.result(Activity.RESULT_OK, new Intent());
		assertEquals("Đăng nhập không thành công!", Game.lastToast());
		// A failed sign-in leaves the token "invalid" and sends nothing to native.
		assertEquals("invalid", FacebookMgr.getTokenFacebook());
		for (String call : NativeGame.calls)
			assertTrue(call, !call.startsWith("nativeSetTokenFacebook"));
	}

	@Test
	public void secondLoginLogsTheFirstSessionOut() {
		signIn("access_token", "tokA");
		FacebookMgr.login();
		// The first session is dropped as soon as the second sign-in starts, before its answer.
		assertEquals("invalid", FacebookMgr.getTokenFacebook());
		game.idle();
		game.result(Activity.RESULT_OK, new Intent().putExtra("access_token", "tokB"));
		assertEquals("tokB", FacebookMgr.getTokenFacebook());
	}

	@Test
	public void validConnectedInitReportsTheToken() {
		signIn("access_token", "tokA");
		FacebookMgr.validConnectedInit();
		game.idle();
		assertTrue(NativeGame.calls.contains("nativeValidInitFace(1, tokA)"));
		FacebookMgr.logOut();
		FacebookMgr.validConnectedInit();
		game.idle();
		assertTrue(NativeGame.calls.contains("nativeValidInitFace(0, invalid)"));
	}

	@Test
	public void expiredTokenIsInvalidAndLoggedOut() {
		// expires_in 0 makes the token already expired.
		signIn("access_token", "tokOld", "expires_in", "0");
		assertEquals("invalid", FacebookMgr.getTokenFacebook());
		FacebookMgr.validConnectedInit();
		game.idle();
		assertTrue(NativeGame.calls.contains("nativeValidInitFace(0, invalid)"));
		assertEquals("Đã đăng xuất khỏi facebook!", Game.lastToast());
		assertEquals(null, com.facebook.AccessToken.getCurrentAccessToken());
	}

	@Test
	public void logOutOnlyWhenSignedIn() {
		int toasts = ShadowToast.shownToastCount();
		FacebookMgr.logOut();
		game.idle();
		// Signing out with no session shows no toast.
		assertEquals(toasts, ShadowToast.shownToastCount());
		signIn("access_token", "tokA");
		FacebookMgr.logOut();
		game.idle();
		assertEquals("Đã đăng xuất khỏi facebook!", Game.lastToast());
		assertEquals("invalid", FacebookMgr.getTokenFacebook());
	}

	@Test
	public void inviteFriendOnlyWhenSignedIn() {
		int before = GameRequestDialog.shown.size();
		FacebookMgr.inviteFriend();
		game.idle();
		assertEquals(before, GameRequestDialog.shown.size());
		signIn("access_token", "tokA");
		FacebookMgr.inviteFriend();
		game.idle();
		assertEquals(before + 1, GameRequestDialog.shown.size());
		assertEquals("Farmery, cùng chơi Farmery nha bạn!", GameRequestDialog.shown.get(before));
	}

	@Test
	public void linksAndSms() throws Exception {
		SmsMgr.callHttpRequest("https://farmery.example/news");
		game.idle();
		assertEquals(Intent.ACTION_VIEW, game.lastStarted().getAction());
		assertEquals("https://farmery.example/news", game.lastStarted().getDataString());

		SmsMgr.openLinkFacebook("farmery.page", "1234");
		game.idle();
		// Without the Facebook app, the page is opened on the web by name; with it, by profile id.
		assertEquals("http://www.facebook.com/farmery.page", game.lastStarted().getDataString());
		PackageInfo facebookApp = new PackageInfo();
		facebookApp.packageName = "com.facebook.katana";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebookApp);
		SmsMgr.openLinkFacebook("farmery.page", "1234");
		game.idle();
		assertEquals("fb://profile/1234", game.lastStarted().getDataString());

		SmsMgr.sendSms("8x98", "FARM 100");
		game.idle();
		Intent sms = game.lastStarted();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("8x98", sms.getStringExtra("address"));
		assertEquals("FARM 100", sms.getStringExtra("sms_body"));

		// a phone with no SMS app, called from the game's thread: nothing crashes
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Called off the main thread; idle afterwards runs whatever it posted to the main thread.
		Thread gameThread = new Thread(() -> SmsMgr.sendSms("8x98", "FARM 100"));
		gameThread.start();
		gameThread.join();
		game.idle();
	}

	@Test
	public void zingSessionKeyComesFromTheServer() throws Exception {
		SocialManager.getZingMeSessionKey("zuser", "sso3code", 42L);
		game.idle();
		assertTrue(StandInServer.served.contains("api.me.zing.vn /sso3/sessionkey"));
		assertTrue(NativeGame.calls.contains("nativeZingSessionRequestComplete(42, " + ZingEndpoints.key("zuser", "sso3code") + ", 1)"));
	}

	@Test
	public void zingSessionKeyRefused() {
		// An empty code is refused: an empty key and a result of 0.
		SocialManager.getZingMeSessionKey("zuser", "", 43L);
		game.idle();
		assertTrue(NativeGame.calls.contains("nativeZingSessionRequestComplete(43, , 0)"));
	}
}
