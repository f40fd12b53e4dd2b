package com.ralravel.zalo.zalosdk.payment.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.adjust.sdk.Adjust;
import com.quadeno.farmeryz.R;
import com.ralravel.zalo.zalosdk.common.Transaction;
import com.ralravel.zalo.zalosdk.common.TransactionSMS;
import com.ralravel.zalo.zalosdk.common.TransactionSMSDataSource;
import com.ralravel.zalo.zalosdk.http.HttpClientRequestEx;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentService.PaymentMethodType;
import com.zaltatia.farmnew.PhoneUtility;
import com.zaltatia.social.ZaloMgr;

import host.Game;
import host.PaymentEndpoints;
import host.StandInServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ZaloMgr's pay calls, their results, SMS polling, pending transactions and cookies. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	/**
	 * ATM is the method number ZaloMgr takes; ATM_CTL is the row id the channel screen receives.
	 */
	static final int ATM = 5, ATM_CTL = R.id.zalosdk_atm_ctl;
	Game game;
	/**
	 * Synchronized so entries added off the main thread are seen by await().
	 */
	final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void start() throws Exception {
		game = Game.start();
		PaymentChannelActivity.paid = false;
		PaymentEndpoints.sandbox = false;
		// bills are numbered by the emulated clock, which restarts with each test
		PaymentEndpoints.settled.clear();
		// Unreadable ids would otherwise carry over into later tests.
		PaymentEndpoints.unreadable.clear();
		// a new process: the service opens the SMS store again with the new app
		Field sms = ZaloPaymentService.class.getDeclaredField("smsDataSource");
		sms.setAccessible(true);
		sms.set(ZaloPaymentService.Instance, null);
	}

	void track(String loginChannel) {
		// Payments are refused until tracking has both an app user and a login channel.
		ZaloMgr.sendTrackZalo("u1", loginChannel, "store", "utm");
		game.idle();
	}

	int infoRequests() {
		return Collections.frequency(StandInServer.served, "gw.credits.zaloapp.com /payment/getInfo");
	}

	/** The newest intent that started the given screen (idle() opens it as the system would). */
	Intent started(Class<?> screen) {
		// Searches newest first and returns null if the screen was never started.
		for (int i = game.started.size() - 1; i >= 0; i--)
			if (screen.getName().equals(game.started.get(i).getComponent().getClassName()))
				return game.started.get(i);
		return null;
	}

	Intent gateway() {
		return started(PaymentGatewayActivity.class);
	}

	/** Runs the main looper until heard holds the entry. */
	void await(String entry) throws InterruptedException {
		// Capped at 20 s of wall time, so a missing entry fails the assert instead of hanging.
		long end = System.currentTimeMillis() + 20000;
		while (!heard.contains(entry) && System.currentTimeMillis() < end)
			game.idle();
	}

	@Test
	public void payChecksTheBillAndTrackingThenOpensTheGateway() throws Exception {
		int requests = infoRequests();
		ZaloMgr.callPayment("gold", "farm", "", 1);
		game.idle();
		assertEquals(game.activity.getString(R.string.zalosdk_payment_missing_app_user), Game.lastToast());
		ZaloMgr.callPayment("gold", "farm", "u1", 1);
		game.idle();
		assertEquals(game.activity.getString(R.string.zalosdk_tracking_missing_app_user), Game.lastToast());
		track("");
		ZaloMgr.callPayment("gold", "farm", "u1", 1);
		game.idle();
		assertEquals(game.activity.getString(R.string.zalosdk_tracking_missing_login_channel), Game.lastToast());
		// None of the refused calls reached the payment server.
		assertEquals(requests, infoRequests());
		assertNull(gateway());

		track("ZALO");
		ZaloMgr.callPayment("gold", "farm", "u1", 1);
		game.idle();
		assertEquals(requests + 1, infoRequests());
		ZaloPaymentInfo bill = ZaloPaymentInfo.parse(gateway().getStringExtra("payInfo"));
		assertEquals("u1", bill.appUser);
		// embedData is appUser, second and first arguments joined by ':': "u1:farm:gold".
		assertEquals("u1:farm:gold", bill.embedData);
		assertFalse(gateway().hasExtra("paymentOption"));
		assertTrue(game.activity.getSharedPreferences("zacPref", 0).getBoolean("atmChannel", false));
	}

	@Test
	public void optionCallsIncludeOrExcludeChannels() throws Exception {
		track("ZALO");
		// 0 maps to ZING_CARD and ATM to ATM; the unknown 99 is dropped.
		ZaloMgr.callPaymentOptions("gold", "farm", "u1", 1, new int[] { 0, ATM, 99 });
		game.idle();
		ZaloPaymentOption option = ZaloPaymentOption.fromJSONString(gateway().getStringExtra("paymentOption"));
		assertNull(option.getIncludePaymentMethodType());
		assertEquals(Arrays.asList(PaymentMethodType.ZING_CARD, PaymentMethodType.ATM), option.getExcludePaymentMethodTypes());

		int requests = infoRequests();
		int screens = game.started.size();
		// With only unknown numbers, neither a request nor a screen follows.
		ZaloMgr.callPaymentOptions("gold", "farm", "u1", 1, new int[] { 99 });
		game.idle();
		assertEquals(requests, infoRequests());
		assertEquals(screens, game.started.size());

		ZaloMgr.callPaymentOption("gold", "farm", "u1", 1, 42);
		game.idle();
		option = ZaloPaymentOption.fromJSONString(gateway().getStringExtra("paymentOption"));
		assertEquals(PaymentMethodType.TELCO, option.getIncludePaymentMethodType());
		assertEquals(PaymentMethodType.all(), option.getExcludePaymentMethodTypes());

		ZaloMgr.callPaymentSms("gold", "farm", "u1", 10000);
		game.idle();
		option = ZaloPaymentOption.fromJSONString(gateway().getStringExtra("paymentOption"));
		assertEquals(PaymentMethodType.SMS, option.getIncludePaymentMethodType());
		ZaloPaymentInfo bill = ZaloPaymentInfo.parse(gateway().getStringExtra("payInfo"));
		// The SMS call puts its second argument before the user; the item id is "ID_" + amount.
		assertEquals("farm:u1", bill.appUser);
		assertEquals(10000, bill.amount);
		assertEquals("ID_10000", bill.items.get(0).itemID);
	}

	@Test
	public void aBadSignatureIsRefusedByTheServer() throws Exception {
		track("ZALO");
		ZaloPaymentInfo bill = new ZaloPaymentInfo();
		bill.appUser = "u1";
		bill.appTranxID = "1";
		// The server refuses the signature; the toast shows its message and no gateway opens.
		bill.mac = "00";
		ZaloPaymentService.Instance.pay(game.activity, bill, (ZaloPaymentOption) null, new NullZaloPaymentListener());
		game.idle();
		assertEquals("Chữ ký không hợp lệ", Game.lastToast());
		assertNull(gateway());
	}

	@Test
	public void unpaidFailsAndPaidSucceedsWithAdjustEventAndToast() throws Exception {
		track("ZALO");
		int events = Adjust.tracked.size();
		ZaloMgr.callPaymentOption("gold", "farm", "u1", 1, ATM);
		game.idle();
		assertEquals(ATM_CTL, started(PaymentChannelActivity.class).getIntExtra("channel", 0));
		// An unpaid payment tracks no Adjust event.
		assertEquals(events, Adjust.tracked.size());
		assertTrue(game.activity.getSharedPreferences("zacPref", 0).contains("promotion"));
		assertFalse("Thực hiện thành công".equals(Game.lastToast()));

		PaymentChannelActivity.paid = true;
		ZaloMgr.callPaymentOption("gold", "farm", "u1", 1, ATM);
		game.idle();
		assertEquals(PhoneUtility.EVENT_PAYMENT_ADJUST_SUCESS_FARMEY_IN_ZALO, Adjust.tracked.get(events));
		assertEquals("Thực hiện thành công", Game.lastToast());

		// an app in sandbox mode pays through the sandbox screen: callPaymentSms reports the same
		PaymentEndpoints.sandbox = true;
		ZaloMgr.callPaymentSms("gold", "farm", "u1", 10000);
		game.idle();
		assertEquals(R.layout.zalosdk_sandbox, started(PaymentChannelActivity.class).getIntExtra("channel", 0));
		// One event each for the paid ATM bill and the sandbox SMS bill.
		assertEquals(events + 2, Adjust.tracked.size());
	}

	@Test
	public void smsTransactionsArePolledUntilPaidFailedOrExpired() throws Exception {
		shadowOf(game.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		ZaloPaymentService service = ZaloPaymentService.Instance;
		track("ZALO");
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++) {
			ZaloMgr.callPaymentSms("gold", "farm", "u1", 10000);
			game.idle();
			ids[i] = ZaloPaymentInfo.parse(gateway().getStringExtra("payInfo")).appTranxID;
		}
		assertEquals(R.id.zalosdk_sms_ctl, started(PaymentChannelActivity.class).getIntExtra("channel", 0));
		assertEquals(2, service.getTotalSMSTransactionProcessing());
		// A stored SMS transaction whose time is already past, so its poll times out.
		new TransactionSMSDataSource(game.activity).addTransactionSMS(new TransactionSMS("old", "zacold", "8579",
				"https://gw.credits.zaloapp.com/sms/getStatus", System.currentTimeMillis() - 1));
		// In settle, 1 is paid and -1 is failed, each with the amount reported.
		PaymentEndpoints.settle("zac" + ids[0], 1, 10000);
		PaymentEndpoints.settle("zac" + ids[1], -1, 0);

		// without a listener nothing is polled; the next call lists each stored one once
		service.getSucessSMSTransaction(game.activity, null);
		service.getSucessSMSTransaction(game.activity, new ZaloSMSPaymentListener() {
			public void onComplete(ZaloPaymentWraper r) {
				heard.add(r.code + " " + r.amount);
			}

			public void onSMSTransactionTimeOut() {
				heard.add("end");
			}
		});
		await("end");
		// Results come paid, failed, timed out, then the end callback once.
		assertEquals(Arrays.asList("ZAC_RESULTCODE_SUCCESS 10000", "ZAC_RESULTCODE_FAIL 0", "ZAC_RESULTCODE_SMS_TIMEOUT 0",
				"end"), heard);
		assertEquals(0, service.getTotalSMSTransactionProcessing());
	}

	@Test
	public void pendingTransactionsAreCountedAndRetried() throws Exception {
		track("ZALO");
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++) {
			ZaloMgr.callPaymentOption("gold", "farm", "u1", 1, ATM);
			game.idle();
			ids[i] = ZaloPaymentInfo.parse(gateway().getStringExtra("payInfo")).appTranxID;
		}
		ZaloPaymentService service = ZaloPaymentService.Instance;
		// Both unpaid ATM bills are counted as uncompleted.
		assertEquals(2, service.getTotalUncompletedTx(game.activity));
		PaymentEndpoints.settle("zac" + ids[0], 1, 20000);
		PaymentEndpoints.settle("zac" + ids[1], -1, 0);

		ZaloTransactionListener listener = new ZaloTransactionListener() {
			public void onComplete(List<Transaction> transactions, boolean finished) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; transactions != null && i < transactions.size(); i++)
					sb.append(transactions.get(i).appTranxID).append(' ').append(transactions.get(i).status)
							.append(' ').append(transactions.get(i).amount).append(", ");
				heard.add(sb + "finished " + finished);
			}
		};
		service.processUncompletedTx(game.activity, listener);
		game.idle();
		// Retrying opens the retry layout on the channel screen.
		assertEquals(R.layout.zalosdk_retry, started(PaymentChannelActivity.class).getIntExtra("channel", 0));
		await(ids[0] + " 1 20000, " + ids[1] + " -1 0, finished true");
		assertEquals(0, service.getTotalUncompletedTx(game.activity));

		// nothing left to retry
		service.processUncompletedTx(game.activity, listener);
		game.idle();
		assertEquals("finished true", heard.get(heard.size() - 1));
		assertEquals("Giao dịch đã xử lý hết", Game.lastToast());
	}

	@Test
	public void stillPendingAndUnreadableTransactionsAreKept() throws Exception {
		track("ZALO");
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++) {
			ZaloMgr.callPaymentOption("gold", "farm", "u1", 1, ATM);
			game.idle();
			ids[i] = ZaloPaymentInfo.parse(gateway().getStringExtra("payInfo")).appTranxID;
		}
		// The server's answer for the second bill cannot be read.
		PaymentEndpoints.unreadable.add("zac" + ids[1]);
		ZaloPaymentService.Instance.processUncompletedTx(game.activity, (transactions, finished) -> heard
				.add(transactions.get(0).appTranxID + " retry " + transactions.get(0).retry + " " + finished));
		// The still-pending first bill is reported with retry 1 and finished false.
		await(ids[0] + " retry 1 false");
		assertEquals(ids[0] + " retry 1 false", heard.get(0));
		// Neither the pending nor the unreadable transaction is removed.
		assertEquals(2, ZaloPaymentService.Instance.getTotalUncompletedTx(game.activity));
	}

	@Test
	public void anSmsPollPastTheDeadlineTimesOutOnce() throws Exception {
		shadowOf(game.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		track("ZALO");
		ZaloMgr.callPaymentSms("gold", "farm", "u1", 10000);
		game.idle();
		ZaloPaymentService.Instance.getSucessSMSTransaction(game.activity, new ZaloSMSPaymentListener() {
			public void onComplete(ZaloPaymentWraper r) {
				heard.add("" + r.code);
			}

			public void onSMSTransactionTimeOut() {
				heard.add("end");
			}
		});
		await("end");
		// Waits past the deadline so a second timeout would show up in heard.
		Thread.sleep(500);
		game.idle();
		assertEquals(Arrays.asList("end"), heard);
	}

	@Test
	public void paymentServerCookieIsSavedAndSentBack() throws Exception {
		track("ZALO");
		// A fresh store, so the first request carries no zacsid.
		HttpClientRequestEx.gCookie = new BasicCookieStore();
		ZaloMgr.callPayment("gold", "farm", "u1", 1);
		game.idle();
		assertFalse(last(PaymentEndpoints.cookies).contains("zacsid"));
		// Cookies are saved in zacCookie as JSON keyed by cookie name.
		JSONObject saved = new JSONObject(game.activity.getSharedPreferences("zacCookie", 0).getString("cookie", "{}"));
		String session = saved.getJSONObject("zacsid").getString("value");

		// as after a restart: the store is empty until the next payment loads the saved cookies
		HttpClientRequestEx.gCookie = new BasicCookieStore();
		ZaloMgr.callPayment("gold", "farm", "u1", 1);
		game.idle();
		assertTrue(last(PaymentEndpoints.cookies).contains("zacsid=" + session));
	}

	static String last(List<String> list) {
		// Throws IndexOutOfBoundsException on an empty list.
		return list.get(list.size() - 1);
	}
}
