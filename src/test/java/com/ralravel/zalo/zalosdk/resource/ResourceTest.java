package com.ralravel.zalo.zalosdk.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadeno.farmeryz.R;
import com.ralravel.zalo.zalosdk.common.DimensionHelper;
import com.ralravel.zalo.zalosdk.common.VersionDataSource;
import com.ralravel.zalo.zalosdk.payment.direct.PaymentGatewayActivity;

import host.Game;
import host.ResourceEndpoints;
import host.StandInServer;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test starts the game through host.Game, which loads resources from ResourceEndpoints; that
 * class is reset before and after every test.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceTest {
	/**
	 * Only atmChannel and zingwalletChannel are enabled; TWO_PROMOTIONS gives each of these two
	 * keys an empty text.
	 */
	static final String TWO_CHANNELS = "{\"atmChannel\":true,\"zingwalletChannel\":true}";
	static final String TWO_PROMOTIONS = "{\"atmChannel\":{\"text\":\"\"},\"zingwalletChannel\":{\"text\":\"\"}}";
	private ActivityController<PaymentGatewayActivity> gateway;

	@Before
	public void serveDefaults() {
		ResourceEndpoints.reset();
	}

	@After
	public void closeGateway() {
		// A gateway left attached would be told of later updates in later tests.
		if (gateway != null) gateway.pause().stop().destroy();
		ResourceEndpoints.reset();
	}

	@Test
	public void newVersionIsStoredUnpackedAndNamesTheApp() throws Exception {
		// Cleared so that the check below proves the strings were read from the newly unpacked
		// folder, not left over from an earlier test.
		StringResource.mapStringResource.clear();
		Game game = Game.start();

		// With no version stored, the request carries "2.0.0." followed by the screen density.
		assertEquals("2.0.0." + DimensionHelper.getDensity(game.activity), ResourceEndpoints.asked);
		assertNotNull(new VersionDataSource(game.activity).getResourceVersion(ResourceEndpoints.VERSION));
		File config = new File(game.activity.getDir("temp", 0), "2.1.0/ConfigUnzip/config.xml");
		assertTrue(config.exists());
		SharedPreferences prefs = game.activity.getSharedPreferences("zacPref", Context.MODE_PRIVATE);
		// unzipFolder names the version folder ("…/2.1.0"), two levels above config.xml.
		assertEquals(config.getParentFile().getParent(), prefs.getString("unzipFolder", null));
		// loaded from the new folder as soon as it is unpacked
		assertEquals("600000", StringResource.mapStringResource.get("durationTimeForAsync"));
		assertEquals("Nông trại Farmery", prefs.getString("appName", null));
		// the server's 2x2 logo, saved as PNG
		assertEquals(2, BitmapFactory.decodeFile(game.activity.getFilesDir() + "/appLogo.png").getWidth());

		// The amount of 5000 is used throughout; configuredStringsReachThePaymentScreens relies on
		// it being below a minAmount of 10000.
		PaymentGatewayActivity screen = openGateway(game, TWO_CHANNELS, TWO_PROMOTIONS, 5000);
		assertEquals("Nông trại Farmery", text(screen, R.id.zalosdk_bill_info_ctl));
		assertNotNull(((ImageView) screen.findViewById(R.id.app_avatar)).getDrawable());
		// the configuration's view entry
		assertEquals("Chọn cách thanh toán", text(screen, R.id.payment_method_name));
	}

	@Test
	public void nextLaunchWithoutUpdateUnpacksTheStoredPayloadAgainAndTellsTheGateway() throws Exception {
		Game game = Game.start();
		PaymentGatewayActivity screen = openGateway(game, TWO_CHANNELS, TWO_PROMOTIONS, 5000);
		File folder = new File(game.activity.getDir("temp", 0), "2.1.0");
		// The unpacked files and in-memory tables are wiped, so the next launch can only get them
		// back from the stored payload.
		deleteAll(folder);
		StringResource.mapStringResource.clear();
		GlobalData.banks.clear();

		Game.start();

		// The stored version is asked for, so the server offers no update.
		assertEquals(ResourceEndpoints.VERSION, ResourceEndpoints.asked);
		assertTrue(new File(folder, "ConfigUnzip/config.xml").exists());
		assertEquals("600000", StringResource.mapStringResource.get("durationTimeForAsync"));
		assertEquals("VCB", GlobalData.banks.get(0).get("code"));
		// The gateway opened before the relaunch is still attached and is told of the reload by
		// its error alert.
		assertEquals("Có lỗi xảy ra, vui lòng thử lại sau", alertOf(screen));
	}

	@Test
	public void payloadWhoseChecksumDiffersIsNeitherStoredNorUnpacked() throws Exception {
		// Makes the served payload's checksum disagree with the one announced.
		ResourceEndpoints.damaged = true;
		Game game = Game.start();

		// The update was fetched, so the missing version and folder show it was rejected after
		// download.
		assertTrue(StandInServer.served.contains("gw.credits.zaloapp.com /configuration/getUpdate"));
		assertNull(new VersionDataSource(game.activity).getResourceVersion(ResourceEndpoints.VERSION));
		assertFalse(new File(game.activity.getDir("temp", 0), "2.1.0").exists());
		// The app name is still stored, although the payload was rejected.
		assertEquals("Nông trại Farmery",
				game.activity.getSharedPreferences("zacPref", Context.MODE_PRIVATE).getString("appName", null));
	}

	@Test
	public void configuredStringsReachThePaymentScreens() throws Exception {
		Game game = Game.start();

		// "{}" enables no channel, which brings up the maintenance screen.
		PaymentGatewayActivity maintenance = openGateway(game, "{}", "{}", 5000);
		assertEquals("Cổng thanh toán đang bảo trì đến 10:00", text(maintenance, R.id.maintance_title));
		Field duration = PaymentGatewayActivity.class.getDeclaredField("durationTimeForAsync");
		duration.setAccessible(true);
		assertEquals(600000L, duration.getLong(maintenance));
		// Closed here because openGateway replaces the field, and closeGateway only closes the
		// last one.
		gateway.pause().stop().destroy();

		// minAmount 10000 is above the amount of 5000.
		PaymentGatewayActivity tooSmall = openGateway(game, "{\"atmChannel\":true}",
				"{\"atmChannel\":{\"minAmount\":10000,\"text\":\"\"}}", 5000);
		assertEquals("Số tiền này chưa được hỗ trợ", text(tooSmall, R.id.zalosdk_message_ctl));
	}

	@Test
	public void brokenConfigurationShowsTheGatewaysErrorAlert() throws Exception {
		// The string element is never closed, so the XML cannot be parsed.
		ResourceEndpoints.configXml = "<config><string name=\"zalosdk_maintance\">x</config>";
		Game game = Game.start();

		PaymentGatewayActivity screen = openGateway(game, TWO_CHANNELS, TWO_PROMOTIONS, 5000);

		assertEquals("Có lỗi xảy ra, vui lòng thử lại sau", alertOf(screen));
		// The error is shown once, not once per failed lookup.
		assertEquals(1, alertsOf(screen));
	}

	@Test
	public void versionRulesAsWritten() throws Exception {
		Game game = Game.start();
		VersionDataSource versions = new VersionDataSource(game.activity);
		// Each pair is a stored version and the expected getLastVersion; two-part, non-numeric, or
		// pre-1.3.5 versions fall back to "2.0.0.".
		String[][] cases = { { "1.3", "2.0.0." }, { "1.2.9", "2.0.0." }, { "0.9.9", "2.0.0." },
				{ "a.b.c", "2.0.0." }, { "1.3.5", "1.3.5" }, { "10.0.1", "10.0.1" } };
		for (String[] c : cases) {
			versions.deleteResourceVersion();
			versions.addResourceVersion(c[0], "");
			// The stored version is the message, so a failure names its case.
			assertEquals(c[0], c[1], versions.getLastVersion());
		}
		assertTrue(versions.getVersionTimeOut() > 0);
		// An empty second argument gives a timeout of 0; any other text, as "soon" shows, gives
		// 10000.
		versions.updateVersionTimeOut("10.0.1", "");
		assertEquals(0, versions.getVersionTimeOut());
		versions.updateVersionTimeOut("10.0.1", "soon");
		assertEquals(10000, versions.getVersionTimeOut());

		// the next launch asks with the stored version
		versions.deleteResourceVersion();
		versions.addResourceVersion("1.3.5", "");
		Game.start();
		assertEquals("1.3.5", ResourceEndpoints.asked);
	}

	/** Opens the gateway as GetPaymentInfoTask does, after storing its channel answer. */
	private PaymentGatewayActivity openGateway(Game game, String channels, String promotion, long amount)
			throws Exception {
		SharedPreferences.Editor prefs = game.activity.getSharedPreferences("zacPref", Context.MODE_PRIVATE).edit();
		org.json.JSONObject enabled = new org.json.JSONObject(channels);
		org.json.JSONArray order = new org.json.JSONArray();
		// A channel missing from the channels JSON is stored as disabled, since optBoolean gives
		// false.
		for (String channel : new String[] { "zingcardChannel", "telcoChannel", "atmChannel", "redeemcodeChannel",
				"smsChannel", "zingwalletChannel", "googlewalletChannel" }) {
			prefs.putBoolean(channel, enabled.optBoolean(channel));
			order.put(new org.json.JSONObject().put("channel", channel).put("enable", enabled.optBoolean(channel)));
		}
		prefs.putString("promotion", promotion).putString("paymentChannel", order.toString()).commit();
		Intent intent = new Intent(game.activity, PaymentGatewayActivity.class);
		intent.putExtra("payInfo", "{\"appID\":1234567890123456789,\"appTranxID\":\"t1\",\"amount\":" + amount
				+ ",\"displayInfo\":\"100 kim cương\"}");
		intent.putExtra("useSandbox", false);
		gateway = Game.open(PaymentGatewayActivity.class, intent);
		// Lets the activity finish its start-up work before views are read.
		game.idle();
		return gateway.get();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Counts every dialog the screen owns, alerts or not.
	 */
	private static int alertsOf(Activity screen) {
		int n = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (owner(dialog) == screen) n++;
		}
		return n;
	}

	/** The message of the newest alert the screen showed, or null. */
	private static String alertOf(Activity screen) {
		String message = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (owner(dialog) == screen && dialog instanceof AlertDialog) {
				// Later dialogs overwrite earlier ones, so the newest wins.
				message = shadowOf((AlertDialog) dialog).getMessage().toString();
			}
		}
		return message;
	}

	private static Context owner(Dialog dialog) {
		Context context = dialog.getContext();
		// A dialog's context may wrap the activity, for example in a theme; unwrapping stops at
		// the first Activity or at a non-wrapper.
		while (!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context;
	}

	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		// Children go first because File.delete fails on a non-empty folder; listFiles gives null
		// for a plain file.
		if (children != null) for (File child : children) deleteAll(child);
		file.delete();
	}
}
