package com.zaltatia.farmnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.ralravel.zalo.devicetrackingsdk.DeviceTracking;
import com.ralravel.zalo.devicetrackingsdk.event.EventSQLiteHelper;
import com.zaltatia.farm.notification.NotifyAdapter;

import host.Game;
import host.NativeGame;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilityHelperTest {
	private Game game;
	private Application app;

	/**
	 * The earlier test's store is closed before the field is cleared, so its database is not left
	 * open.
	 */
	@Before
	public void start() throws Exception {
		// A new process: the store is opened again by the new activity, the referrer is unset.
		Field store = UtilityHelper.class.getDeclaredField("mDbAdapter");
		store.setAccessible(true);
		if (store.get(null) != null)
			((NotifyAdapter) store.get(null)).close();
		store.set(null, null);
		// These statics are reset to a fresh process's values;
		// referrerIsSentOnceWhicheverComesFirst depends on them.
		UtilityHelper.referrer = "";
		UtilityHelper.readyHandle = false;
		UtilityHelper.hadSendTrack = false;
		game = Game.start();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Clicks a button on the newest dialog, then runs the work its listener posted.
	 */
	private void press(int button) {
		((AlertDialog) Game.lastDialog()).getButton(button).performClick();
		game.idle();
	}

	/**
	 * Only makes the package known to lookups; it has no launcher activity unless one is added.
	 */
	private void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void notificationsArePostedAtTheirTimeAndCancelled() throws Exception {
		// Seconds: addNotify takes seconds, while alarm times are in milliseconds.
		long now = new Date().getTime() / 1000;
		// One second in the past, so it is due at once.
		UtilityHelper.addNotify("Crops are ready", now - 1);
		UtilityHelper.addNotify("Cows are hungry", now + 3600);
		UtilityHelper.showNotify();
		// The service schedules the soonest item; its alarm is due at once and posts it.
		game.idle();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Crops are ready", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The shown item is gone; the alarm waits for the other one.
		assertEquals((now + 3600) * 1000, alarms.peekNextScheduledAlarm().triggerAtTime);

		UtilityHelper.cancelAllNotification();
		game.idle();
		assertNull(alarms.peekNextScheduledAlarm());
		// After cancelAllNotification the store is empty, so showNotify schedules nothing.
		UtilityHelper.showNotify();
		game.idle();
		assertNull(alarms.peekNextScheduledAlarm());

		// Once the game closes, the store takes nothing more.
		game.controller.pause().stop().destroy();
		// The store closed with the activity, so this item is dropped; a new adapter reads the
		// database directly to prove it.
		UtilityHelper.addNotify("After close", now);
		NotifyAdapter store = new NotifyAdapter(app);
		store.open();
		assertTrue(store.getAllNotification().isEmpty());
		store.close();
	}

	@Test
	public void oldAppIsOfferedForRemovalOncePerInstall() {
		// Without the old package installed, no dialog appears.
		Dialog before = Game.lastDialog();
		UtilityHelper.checkAndRemoveOldApp();
		game.idle();
		assertSame(before, Game.lastDialog());
		assertFalse(UtilityHelper.checkExistApp("com.zaltatia.farm"));

		install("com.zaltatia.farm");
		assertTrue(UtilityHelper.checkExistApp("com.zaltatia.farm"));
		UtilityHelper.checkAndRemoveOldApp();
		game.idle();
		Dialog offer = Game.lastDialog();
		assertNotSame(before, offer);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_DELETE, game.lastStarted().getAction());
		assertEquals("package:com.zaltatia.farm", game.lastStarted().getDataString());

		// The offer is shown once per install; a second call with the package still present shows
		// nothing new.
		UtilityHelper.checkAndRemoveOldApp();
		game.idle();
		assertSame(offer, Game.lastDialog());
	}

	@Test
	public void sendMailOpensAChooserOrToasts() {
		UtilityHelper.sendMail("cs@example.com", "Lost farm", "Please help");
		game.idle();
		Intent chooser = game.lastStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("cs@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Lost farm", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Please help", mail.getStringExtra(Intent.EXTRA_TEXT));

		// A phone where nothing can take it.
		shadowOf(app).checkActivities(true);
		UtilityHelper.sendMail("cs@example.com", "Lost farm", "Please help");
		game.idle();
		assertEquals("There are no email clients installed.", Game.lastToast());
	}

	@Test
	public void supportAppOrItsStorePage() {
		UtilityHelper.sendToSupportApp("cs@example.com", "Lost farm", "Please help");
		game.idle();
		// Without the support app, its store page is opened.
		assertEquals("market://details?id=vng.cs.td.hotro", game.lastStarted().getDataString());

		install("vng.cs.td.hotro");
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "vng.cs.td.hotro";
		launcher.activityInfo.name = "vng.cs.td.hotro.Main";
		// Installing the package is not enough; its launcher activity must also resolve.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
		UtilityHelper.sendToSupportApp("cs@example.com", "Lost farm", "Please help");
		game.idle();
		Intent support = game.lastStarted();
		assertEquals(new ComponentName("vng.cs.td.hotro", "vng.cs.td.hotro.Main"), support.getComponent());
		// Subject and body are joined with a newline.
		assertEquals("Lost farm\nPlease help", support.getStringExtra("HoTroInterContent"));
		assertEquals(app.getPackageName(), support.getStringExtra("PackageName"));
	}

	@Test
	public void toasts() {
		UtilityHelper.showShortToast("Saved");
		game.idle();
		assertEquals("Saved", Game.lastToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
		UtilityHelper.showLongToast("Harvest done");
		game.idle();
		assertEquals("Harvest done", Game.lastToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void dialogButtonsReachTheGame() {
		UtilityHelper.showOkDialog("Info", "Welcome", "OK", 7);
		game.idle();
		press(DialogInterface.BUTTON_NEUTRAL);
		UtilityHelper.showYesNoDialog("Sell", "Sell the cow?", "Yes", "No", 8);
		game.idle();
		press(DialogInterface.BUTTON_POSITIVE);
		UtilityHelper.showYesNoDialog("Sell", "Sell the pig?", "Yes", "No", 9);
		game.idle();
		press(DialogInterface.BUTTON_NEGATIVE);
		// The arguments are 1, the dialog id given, then 1 for the neutral or positive button and
		// 0 for the negative one.
		assertEquals(List.of("nativeOnFinishDialog(1, 7, 1)", "nativeOnFinishDialog(1, 8, 1)",
				"nativeOnFinishDialog(1, 9, 0)"), NativeGame.calls);
	}

	@Test
	public void linksOpen() {
		// No idle is needed: these calls start the activity before returning.
		UtilityHelper.openLink("https://farm.example/news");
		assertEquals("https://farm.example/news", game.lastStarted().getDataString());
		UtilityHelper.openFacebookLink("https://facebook.com/farm", "fb://page/1");
		assertEquals("https://facebook.com/farm", game.lastStarted().getDataString());
		// With the app installed, the app link is opened instead of the web one.
		install("com.facebook.katana");
		UtilityHelper.openFacebookLink("https://facebook.com/farm", "fb://page/1");
		assertEquals("fb://page/1", game.lastStarted().getDataString());
	}

	@Test
	public void deviceInfoReachesTheGame() {
		// Called before any phone number, device id or account exists: all three are empty.
		UtilityHelper.setDeviceInfos(game.activity);
		game.idle();
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setLine1Number("0901234567");
		shadowOf(phone).setDeviceId("356938035643809");
		shadowOf(AccountManager.get(app)).addAccount(new Account("farmer@example.com", "com.google"));
		UtilityHelper.setDeviceInfos(game.activity);
		game.idle();
		// The order is phone number, account name, device id.
		assertEquals(List.of("nativeSetDeviceInfo(, , )",
				"nativeSetDeviceInfo(0901234567, farmer@example.com, 356938035643809)"), NativeGame.calls);
	}

	@Test
	public void filesAndCachedImagesAreCleaned() throws Exception {
		File files = app.getFilesDir();
		File cache = game.activity.getExternalCacheDir();
		// sub/d.png shows that files in subfolders are not touched.
		String[] names = { "a.png", "b.jpeg", "c.jpg", "save.txt", "sub/d.png" };
		new File(files, "sub").mkdirs();
		for (String name : names)
			new File(files, name).createNewFile();
		new File(cache, "e.png").createNewFile();
		// F.PNG is kept: extensions are matched case-sensitively.
		new File(cache, "F.PNG").createNewFile();

		UtilityHelper.deleteCacheImage();
		assertFalse(new File(files, "a.png").exists() || new File(files, "b.jpeg").exists()
				|| new File(files, "c.jpg").exists() || new File(cache, "e.png").exists());
		assertTrue(new File(files, "save.txt").exists() && new File(files, "sub/d.png").exists()
				&& new File(cache, "F.PNG").exists());

		// Removes the remaining top-level files but leaves subfolders.
		UtilityHelper.cleanFileData();
		assertFalse(new File(files, "save.txt").exists());
		assertTrue(new File(files, "sub/d.png").exists());
		assertEquals(game.activity.getExternalFilesDir(null).getAbsolutePath(), UtilityHelper.getExternalDataPath());
	}

	@Test
	public void loginIsQueuedInTheTracker() throws Exception {
		UtilityHelper.sendLogLogin("acc42", "zalo", "open9", "farmer");
		// Events are written on another thread, so the table is polled, at most 100 times at 50
		// ms, about 5 seconds.
		DeviceTracking.Instance.storeEvents();
		String data = null;
		for (int i = 0; i < 100 && data == null; i++) {
			Thread.sleep(50);
			EventSQLiteHelper events = new EventSQLiteHelper(app);
			Cursor c = events.getReadableDatabase()
					.rawQuery("select data from events where action = ?", new String[] { "login" });
			data = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			events.close();
		}
		assertNotNull("no login event stored", data);
		assertTrue(data, data.contains("acc42") && data.contains("zalo") && data.contains("open9")
				&& data.contains("farmer"));
	}

	private void referrerBroadcast(String referrer) {
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		game.idle();
	}

	@Test
	public void referrerIsSentOnceWhicheverComesFirst() {
		// A referrer alone is stored but not sent until the game is ready.
		referrerBroadcast("utm_source=fb");
		assertEquals("utm_source=fb", app.getSharedPreferences("zacCookie", 0).getString("referrer", ""));
		assertTrue(NativeGame.calls.isEmpty());
		UtilityHelper.sendReadyHandle();
		// The second ready call sends nothing more.
		UtilityHelper.sendReadyHandle();
		assertEquals(List.of("nativeSendSourceDownload(utm_source=fb)"), NativeGame.calls);

		// The other order, in a new process.
		UtilityHelper.referrer = "";
		UtilityHelper.readyHandle = false;
		UtilityHelper.hadSendTrack = false;
		NativeGame.calls.clear();
		UtilityHelper.sendReadyHandle();
		assertTrue(NativeGame.calls.isEmpty());
		referrerBroadcast("utm_source=ads");
		// Only the first referrer is sent.
		referrerBroadcast("utm_source=other");
		assertEquals(List.of("nativeSendSourceDownload(utm_source=ads)"), NativeGame.calls);
	}
}
