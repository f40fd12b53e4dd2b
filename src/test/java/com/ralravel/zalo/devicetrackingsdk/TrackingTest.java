package com.ralravel.zalo.devicetrackingsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.quadeno.farmeryz.R;
import com.ralravel.zalo.devicetrackingsdk.event.EventDataSource;
import com.ralravel.zalo.devicetrackingsdk.model.Storage;
import com.zaltatia.farmnew.UtilityHelper;
import com.zaltatia.social.ZaloMgr;

import host.Game;
import host.StandInServer;
import host.TrackingEndpoints;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	private static final String EVENTS = "tracking.example /apps/mobile/android";
	private static final String DEVICE_ID = "tracking.service.example /id/mobile/android";

	private static int served(String request) {
		synchronized (StandInServer.served) {
			int n = 0;
			for (String s : StandInServer.served) n += s.equals(request) ? 1 : 0;
			return n;
		}
	}

	private static String lastUpload() {
		return TrackingEndpoints.uploads.get(TrackingEndpoints.uploads.size() - 1);
	}

	private static int storedRows() {
		return new EventDataSource(RuntimeEnvironment.getApplication()).getListEvent().size();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	/** Dispatches and waits for the server's answer to come back. */
	private static void dispatch(Game game) {
		int before = served(EVENTS);
		DeviceTracking.Instance.dispatchEvents();
		game.idle();
		assertEquals(before + 1, served(EVENTS));
	}

	@Test
	public void sendTrackZaloPostsOncePerChangeAndLetsPaymentPass() throws Exception {
		Game game = Game.start();
		Context app = RuntimeEnvironment.getApplication();
		// Before any tracking login the payment stops at the missing-app-user check.
		ZaloMgr.callPayment("coin", "game", "user1", 1);
		game.idle();
		assertEquals(app.getString(R.string.zalosdk_tracking_missing_app_user), Game.lastToast());

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Copies standard output while still printing it, so the SDK's "TRACK:" line can be waited
		// for.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				printed.write(b);
				out.write(b);
			}
		}, true));
		try {
			int before = served("tracking.service.example /oauth/mobile/android");
			ZaloMgr.sendTrackZalo("open1", "ZALO", "pname", "ext");
			game.idle();
			ZaloMgr.sendTrackZalo("open1", "ZALO", "pname", "ext");
			game.idle();
			// The second call has the same values, so no second request goes out.
			assertEquals(before + 1, served("tracking.service.example /oauth/mobile/android"));
			waitFor(() -> printed.toString().contains("TRACK:saved open1 (ZALO)ERROR:0"));
		} finally {
			System.setOut(out);
		}

		ShadowToast.reset();
		ZaloMgr.callPayment("coin", "game", "user1", 1);
		game.idle();
		String toast = Game.lastToast();
		// After tracking, the payment gets past both checks.
		assertNotEquals(app.getString(R.string.zalosdk_tracking_missing_app_user), toast);
		assertNotEquals(app.getString(R.string.zalosdk_tracking_missing_login_channel), toast);
	}

	@Test
	public void deviceAndSdkIdsAreFetchedKeptAndRenewedWhenExpired() throws Exception {
		Game.start();
		Context app = RuntimeEnvironment.getApplication();
		String deviceId = DeviceTracking.Instance.getDeviceId();
		assertTrue(deviceId, deviceId.startsWith("zd"));
		String sdkId = PreferenceManager.getDefaultSharedPreferences(app).getString("PREF_SDK_ID", "");
		assertTrue(sdkId, sdkId.startsWith("sdk"));

		// a new start reuses both
		int sdkRequests = served("tracking.service.example /sdk/mobile/android");
		int deviceRequests = served(DEVICE_ID);
		Game game = Game.start();
		assertEquals(deviceId, DeviceTracking.Instance.getDeviceId());
		assertEquals(sdkRequests, served("tracking.service.example /sdk/mobile/android"));
		assertEquals(deviceRequests, served(DEVICE_ID));

		// expired: a new id, fetched once however often it is asked for before the worker gets to
		// it, given once to the listener and kept in ddinfo2
		DeviceTracking.Instance.storage.setDeviceId(deviceId, System.currentTimeMillis() - 1);
		List<String> heard = Collections.synchronizedList(new ArrayList<>());
		CountDownLatch busy = new CountDownLatch(1);
		// Holds the worker so both getDeviceId calls come before it runs.
		DeviceTracking.Instance.deviceTracker.handler.post(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		// The listener form returns null while a fetch is pending and is called once when the new
		// id arrives.
		assertNull(DeviceTracking.Instance.getDeviceId(heard::add));
		assertNull(DeviceTracking.Instance.getDeviceId());
		busy.countDown();
		game.idle();
		assertEquals(deviceRequests + 1, served(DEVICE_ID));
		assertEquals(1, heard.size());
		String newId = heard.get(0);
		assertNotEquals(deviceId, newId);
		// A fresh id is returned directly and the listener is not called again, so heard stays at
		// one.
		assertEquals(newId, DeviceTracking.Instance.getDeviceId(heard::add));
		assertEquals(1, heard.size());
		Storage stored = new Storage(app);
		stored.loadDeviceId();
		assertEquals(newId, stored.getDeviceId());
		// 86,000,000 ms is just under a day (86,400,000), so the new expiry lies about a day
		// ahead.
		assertTrue(stored.getDeviceIdExpiredTime() > System.currentTimeMillis() + 86000000L);

		// a fresh start without the phone-state permission, asked for the SDK id before loading:
		// one SDK id request, and the fields after the device id are still read
		shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		// An empty id and key make the SDK ask for a new SDK id.
		DeviceTracking.Instance.storage.setSDKId("", "");
		CountDownLatch loading = new CountDownLatch(1);
		// Blocking the worker at its first log line lets getSDKId run before loading has read
		// anything.
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) { // the new worker waits at its first log line
			@Override
			public void println(String line) {
				try {
					if (Thread.currentThread().getName().equals("zdt-device-tracker")) loading.await();
				} catch (InterruptedException e) {
				}
			}
		};
		try {
			DeviceTracking.Instance.initialize(app);
			assertNull(DeviceTracking.Instance.deviceTracker.getSDKId());
		} finally {
			ShadowLog.stream = null;
			loading.countDown();
		}
		game.idle();
		assertEquals(sdkRequests + 1, served("tracking.service.example /sdk/mobile/android"));
		JSONObject device = DeviceTracking.Instance.deviceTracker.prepareDeviceIdData();
		// No phone-state permission gives no "dId", but "mod" after it is still filled.
		assertFalse(device.has("dId"));
		assertEquals(Build.MODEL, device.getString("mod"));
	}

	@Test
	public void eventsAreStoredThenPostedSignedWithoutSdkIdAndEncryptedWithIt() throws Exception {
		Game game = Game.start();
		UtilityHelper.sendLogLogin("acc1", "zalo", "open1", "zing1");
		DeviceTracking.Instance.addEvent("buy", null);
		DeviceTracking.Instance.storeEvents();
		// Three rows: on_start, login, buy.
		waitFor(() -> storedRows() == 3);

		// stored events outlive a restart
		game = Game.start();
		Storage storage = DeviceTracking.Instance.storage;
		storage.setSDKId("", "");
		dispatch(game);
		// With no SDK id the upload is signed, not encrypted; the restart added a second on_start
		// after the stored three.
		assertEquals("signed on_start,login,buy,on_start", lastUpload());
		waitFor(() -> storedRows() == 0);

		// that dispatch asked for an SDK id again; now the upload is encrypted under its key
		waitFor(() -> !storage.getSDKId().isEmpty());
		DeviceTracking.Instance.addEvent("after", null);
		dispatch(game);
		assertEquals("encrypted after", lastUpload());
	}

	@Test
	public void aRejectedUploadKeepsTheEventsForTheNextDispatch() throws Exception {
		Game game = Game.start();
		Storage storage = DeviceTracking.Instance.storage;
		waitFor(() -> !storage.getSDKId().isEmpty());
		String key = storage.getPrivateKey();
		// A key other than the one issued, so the server rejects the upload.
		storage.setSDKId(storage.getSDKId(), "0123456789abcdef0123456789abcdef");
		int uploads = TrackingEndpoints.uploads.size();
		dispatch(game);
		// A rejected upload is not recorded and its events stay stored.
		assertEquals(uploads, TrackingEndpoints.uploads.size());

		storage.setSDKId(storage.getSDKId(), key);
		DeviceTracking.Instance.addEvent("kept", null);
		dispatch(game);
		// The on_start from the rejected dispatch is still sent, ahead of "kept".
		assertEquals("encrypted on_start,kept", lastUpload());
	}

	@Test
	public void theStoredCountIsTrimmedToTheMaximumOldestFirst() throws Exception {
		Game game = Game.start();
		try {
			for (int i = 1; i <= 5; i++) DeviceTracking.Instance.addEvent("e" + i, null);
			DeviceTracking.Instance.storeEvents();
			// Six rows: on_start and e1 to e5.
			waitFor(() -> storedRows() == 6);
			DeviceTracking.Instance.setMaxEventsStored(2);
			DeviceTracking.Instance.storeEvents();
			waitFor(() -> storedRows() == 2);
			DeviceTracking.Instance.addEvent("e6", null);
			dispatch(game);
			// Dispatch stores e6 first and trimming to two drops e4, so only e5,e6 go.
			assertTrue(lastUpload(), lastUpload().endsWith(" e5,e6"));
		} finally {
			DeviceTracking.Instance.setMaxEventsStored(Constants.DEFAULT_MAX_EVENTS_STORED);
		}
	}

	@Test
	public void intervalsUnderTenSecondsBecomeTenAndZeroStops() throws Exception {
		Game.start();
		assertEquals("2.0.630.1", DeviceTracking.Instance.getVersion());
		try {
			int dispatched = served(EVENTS);
			// 1 second is raised to 10, so nothing is stored at 5 s and two rows (on_start, tick)
			// are stored by 11.5 s.
			DeviceTracking.Instance.setStoreEventsInterval(1);
			DeviceTracking.Instance.setDispatchEventsInterval(1);
			// 0 stops dispatching, so the served count stays the same.
			DeviceTracking.Instance.setDispatchEventsInterval(0);
			DeviceTracking.Instance.addEvent("tick", null);
			long start = System.currentTimeMillis();
			Thread.sleep(5000);
			assertEquals(0, storedRows());
			Thread.sleep(Math.max(0, start + 11500 - System.currentTimeMillis()));
			assertEquals(2, storedRows());
			assertEquals(dispatched, served(EVENTS));
		} finally {
			DeviceTracking.Instance.setStoreEventsInterval(Constants.DEFAULT_STORE_EVENTS_INTERVAL);
			DeviceTracking.Instance.setDispatchEventsInterval(Constants.DEFAULT_DISPATCH_EVENTS_INTERVAL);
		}
	}
}
