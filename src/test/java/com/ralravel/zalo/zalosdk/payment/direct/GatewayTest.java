package com.ralravel.zalo.zalosdk.payment.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadeno.farmeryz.R;
import com.ralravel.zalo.zalosdk.common.Transaction;
import com.ralravel.zalo.zalosdk.common.TransactionDataSource;
import com.ralravel.zalo.zalosdk.googlebilling.IabHelper;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentService.PaymentMethodType;
import com.ralravel.zalo.zalosdk.resource.GlobalData;
import com.ralravel.zalo.zalosdk.resource.StringResource;

import host.Game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PaymentGatewayActivity's rules and the Google wallet. */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
	/** The payment server's order (host.PaymentEndpoints). */
	static final String[] ORDER = { "telcoChannel", "zingcardChannel", "atmChannel", "smsChannel",
			"zingwalletChannel", "googlewalletChannel", "redeemcodeChannel" };
	/**
	 * MERGE is the single row zing card and telco share.
	 */
	static final int MERGE = R.id.zalosdk_merge_card_ctl, ZING = R.id.zalosdk_zingcard_ctl,
			ATM = R.id.zalosdk_atm_ctl, SMS = R.id.zalosdk_sms_ctl, XU = R.id.zalosdk_zing_coin_ctl,
			GOOGLE = R.id.zalosdk_google_wallet_ctl, REDEEM = R.id.zalosdk_reddem_ctl,
			MORE = R.id.choose_another_channel;

	Game game;
	final List<String> heard = new ArrayList<>();

	@Before
	public void start() throws Exception {
		game = Game.start();
		GlobalData.isChooseAnotherChanelClicked = false;
		IabHelper.paid = false;
		PaymentChannelActivity.paid = false;
		ZaloPaymentService.Instance.destroyGooglePaymentResource();
		// a bill without app user only registers the listener (and cancels at once)
		ZaloPaymentService.Instance.pay(game.activity, new ZaloPaymentInfo(), new ZaloPaymentListener() {
			public void onSMSCallBack(String message) {
				heard.add("sms " + message);
			}

			public void onComplete(ZaloPaymentWraper r) {
				heard.add(r.code + " " + r.amount);
			}

			public void onCancel() {
				heard.add("cancel");
			}
		});
		// Drops the cancel the empty bill reported, so each test hears only its own results.
		heard.clear();
	}

	static ZaloPaymentInfo bill(long amount, String item) {
		ZaloPaymentInfo bill = new ZaloPaymentInfo();
		// nanoTime keeps transaction ids distinct, so pending transactions from one test do not
		// collide.
		bill.appTranxID = "t" + System.nanoTime();
		bill.appUser = "u1";
		bill.amount = amount;
		if (item != null) {
			ZaloPaymentItem it = new ZaloPaymentItem();
			it.itemID = item;
			it.itemQuantity = 1;
			bill.items = new ArrayList<>(Collections.singletonList(it));
		}
		return bill;
	}

	/** Stores the server's answer as GetPaymentInfoTask does, then opens the gateway. */
	Activity open(ZaloPaymentInfo bill, ZaloPaymentOption option, boolean telephony, String bounds,
			String... enabled) throws Exception {
		Context app = game.activity.getApplicationContext();
		// Without telephony the SMS row is dropped; see lastSuccessfulChannelFirst.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, telephony);
		JSONObject promotion = new JSONObject(bounds);
		JSONArray channels = new JSONArray();
		SharedPreferences.Editor prefs = app.getSharedPreferences("zacPref", Context.MODE_PRIVATE).edit();
		for (String c : ORDER) {
			// A channel is enabled only if named in enabled.
			boolean on = Arrays.asList(enabled).contains(c);
			prefs.putBoolean(c, on);
			channels.put(new JSONObject().put("channel", c).put("enable", on));
			// Channels missing from bounds get an empty entry.
			if (!promotion.has(c))
				promotion.put(c, new JSONObject());
			else if (promotion.isNull(c))
				promotion.remove(c); // null: the server gave no entry for this channel
			// Every kept entry gets a "text" field; one given in bounds is left as is.
			if (promotion.has(c) && !promotion.getJSONObject(c).has("text"))
				promotion.getJSONObject(c).put("text", "");
		}
		prefs.putString("paymentChannel", channels.toString()).putString("promotion", promotion.toString())
				.putString("smsServicePhones", "[\"8579\"]").commit();
		Intent intent = new Intent(app, PaymentGatewayActivity.class).putExtra("payInfo", bill.toJSONString());
		// paymentOption is put only when an option is given, so hasExtra tells the two cases
		// apart.
		if (option != null)
			intent.putExtra("paymentOption", option.toJSONString());
		return Game.open(PaymentGatewayActivity.class, intent).get();
	}

	static List<Integer> shown(Activity gateway) {
		LinearLayout list = gateway.findViewById(R.id.list_payment);
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).getVisibility() == View.VISIBLE)
				ids.add(list.getChildAt(i).getId());
		return ids;
	}

	/** The channel screen the gateway started (idle opens it as the system would). */
	Intent channelOpened() {
		game.idle();
		Intent in = game.lastStarted();
		assertEquals(PaymentChannelActivity.class.getName(), in.getComponent().getClassName());
		return in;
	}

	@Test
	public void mergesOrdersTrimsPastThreeAndARowOpensItsChannel() throws Exception {
		ZaloPaymentInfo bill = bill(0, null);
		bill.displayInfo = "Mua goi vang cho nong trai, tang kem 100 kim cuong va 5 hat giong";
		Activity gateway = open(bill, null, true, "{}", ORDER);
		// zing card + telco share one row; google needs a one-item bill; 5 channels: top 2 + more
		assertEquals(Arrays.asList(MERGE, ATM, MORE, R.id.payment_method_description), shown(gateway));
		TextView description = gateway.findViewById(R.id.payment_method_description);
		// The description is cut to its first 47 characters plus "...", giving 50.
		assertEquals(bill.displayInfo.substring(0, 47) + "...", description.getText().toString());

		gateway.findViewById(MORE).performClick();
		assertTrue(GlobalData.isChooseAnotherChanelClicked);
		assertEquals(Arrays.asList(MERGE, ATM, SMS, XU, REDEEM, R.id.payment_method_description), shown(gateway));

		gateway.findViewById(ATM).performClick();
		assertTrue(gateway.isFinishing());
		// Opening a channel from a row sets step0_canBack in zacPref.
		assertTrue(game.activity.getSharedPreferences("zacPref", 0).getBoolean("step0_canBack", false));
		Intent in = channelOpened();
		assertEquals(ATM, in.getIntExtra("channel", 0));
		// channelVisible is the number of channel rows shown: MERGE, ATM, SMS, XU and REDEEM make
		// 5.
		assertEquals(5, in.getIntExtra("channelVisible", 0));
		assertFalse(in.hasExtra("forceOffForm"));
		// unpaid: FAIL, and the payment waits as a pending transaction
		assertEquals(Arrays.asList("ZAC_RESULTCODE_FAIL 0"), heard);
		boolean pending = false;
		for (Transaction t : new TransactionDataSource(game.activity).getListTransaction())
			pending |= t.zacTranxID.equals("zac" + bill.appTranxID);
		assertTrue(pending);
	}

	@Test
	public void lastSuccessfulChannelFirst() throws Exception {
		// The channel screen now succeeds, so XU becomes the last successful channel.
		PaymentChannelActivity.paid = true;
		Activity gateway = open(bill(0, null), null, true, "{}", ORDER);
		gateway.findViewById(MORE).performClick();
		gateway.findViewById(XU).performClick();
		channelOpened();
		// Reset so the next gateway opens collapsed again.
		GlobalData.isChooseAnotherChanelClicked = false;

		// zing wallet moves up, and the top grows to 3 as it was not among the server's first two
		gateway = open(bill(0, null), null, true, "{}", ORDER);
		assertEquals(Arrays.asList(XU, MERGE, ATM, MORE), shown(gateway));

		// without telephony 4 channels are left: all shown once a channel succeeded before
		gateway = open(bill(0, null), null, false, "{}", ORDER);
		assertEquals(Arrays.asList(XU, MERGE, ATM, REDEEM), shown(gateway));
	}

	@Test
	public void filtersByAmountTelephonyWalletAndOption() throws Exception {
		ZaloPaymentOption option = new ZaloPaymentOption();
		option.addExcludePaymentMethodType(PaymentMethodType.ZING_XU);
		// For 20000, telco is over its 15000 max, ATM is under its 30000 min, XU is excluded and
		// SMS needs telephony.
		Activity gateway = open(bill(20000, "gem"), option, false,
				"{telcoChannel:{minAmount:10000,maxAmount:15000},zingcardChannel:{minAmount:10000,text:'+10%',color:'#FF0000'},"
						+ "atmChannel:{minAmount:30000},redeemcodeChannel:null}", ORDER);
		// telco over its max leaves the zing card row alone; redeem, with no entry, has no bounds
		assertFalse(gateway.isFinishing());
		assertEquals(Arrays.asList(ZING, GOOGLE, REDEEM), shown(gateway));
		TextView label = gateway.findViewById(R.id.zalosdk_zingcard_promotion);
		assertEquals(View.VISIBLE, label.getVisibility());
		assertEquals("+10%", label.getText().toString());
		// The amount is shown with dot thousands separators: 20000 becomes "20.000 VNĐ".
		assertEquals("20.000 VNĐ",
				((TextView) gateway.findViewById(R.id.payment_method_amount)).getText().toString());
	}

	@Test
	public void oneChannelOpensDirectly() throws Exception {
		// the included method stays although all are excluded
		ZaloPaymentOption option = new ZaloPaymentOption(PaymentMethodType.ATM, PaymentMethodType.all());
		Activity gateway = open(bill(20000, null), option, true, "{atmChannel:{minAmount:1000,maxAmount:50000}}",
				ORDER);
		// With one channel left the gateway stays hidden and hands over the bounds and option.
		assertEquals(View.GONE, gateway.findViewById(R.id.gateway_root).getVisibility());
		assertTrue(gateway.isFinishing());
		Intent in = channelOpened();
		assertEquals(ATM, in.getIntExtra("channel", 0));
		assertTrue(in.getBooleanExtra("forceOffForm", false));
		assertEquals(1000, in.getIntExtra("minAmount", 0));
		assertEquals(50000, in.getIntExtra("maxAmount", 0));
		assertTrue(in.hasExtra("paymentOption"));
	}

	@Test
	public void maintenanceWhenNoneEnabledAndAlertWhenNoneFits() throws Exception {
		Activity gateway = open(bill(0, null), null, true, "{}");
		assertEquals(View.VISIBLE, gateway.findViewById(R.id.payment_maintance).getVisibility());
		assertEquals(View.GONE, gateway.findViewById(R.id.list_payment).getVisibility());
		// The text comes from the loaded string resources when present, otherwise from the
		// built-in default.
		String maintenance = StringResource.mapStringResource.containsKey("zalosdk_maintance")
				? StringResource.mapStringResource.get("zalosdk_maintance")
				: "Hệ thống đang bảo trì, bạn vui lòng thử lại sau";
		assertEquals(maintenance, ((TextView) gateway.findViewById(R.id.maintance_title)).getText().toString());

		// 1000 is under telco's 10000 minimum, so no channel fits and an alert layout replaces the
		// list.
		gateway = open(bill(1000, null), null, true, "{telcoChannel:{minAmount:10000}}", "telcoChannel");
		assertEquals(null, gateway.findViewById(R.id.list_payment));
		gateway.findViewById(R.id.zalosdk_ok_ctl).performClick();
		assertTrue(gateway.isFinishing());
		assertEquals(Arrays.asList("cancel"), heard);
	}

	@Test
	public void exitAndBackCancel() throws Exception {
		Activity gateway = open(bill(0, null), null, true, "{}", ORDER);
		gateway.findViewById(MORE).performClick();
		gateway.findViewById(R.id.zalosdk_exit_ctl).performClick();
		assertTrue(gateway.isFinishing());
		// Leaving the gateway resets the expanded state and reports cancel.
		assertFalse(GlobalData.isChooseAnotherChanelClicked);
		assertEquals(Arrays.asList("cancel"), heard);

		gateway = open(bill(0, null), null, true, "{}", ORDER);
		gateway.findViewById(MORE).performClick();
		gateway.onBackPressed();
		assertTrue(gateway.isFinishing());
		assertFalse(GlobalData.isChooseAnotherChanelClicked);
	}

	@Test
	public void googleWalletSetUpPurchaseAndConsume() throws Exception {
		// Before the Google billing setup, price lookups return "".
		assertEquals("", ZaloPaymentService.Instance.getPricesDev(IabHelper.ITEM_TYPE_INAPP, "gem"));

		// the Google row, the only channel left, opens directly: the store answers unpaid
		open(bill(20000, "gem"), null, false, "{}", "googlewalletChannel");
		assertEquals(GOOGLE, channelOpened().getIntExtra("channel", 0));
		// The store now answers paid, so the second bill reports SUCCESS with its amount.
		IabHelper.paid = true;
		open(bill(20000, "gem"), null, false, "{}", "googlewalletChannel");
		channelOpened();
		assertEquals(Arrays.asList("ZAC_RESULTCODE_FAIL 0", "ZAC_RESULTCODE_SUCCESS 20000"), heard);
	}
}
