/*
 * Shows the list of payment channels for one payment and hands the chosen channel to
 * PaymentChannelActivity. onCreate reads the payment info and payment option from the intent and
 * loads strings and views through CommonXMLParser. It then reads the enabled channels, the server
 * channel order, the promotion data and the last successful channel code from the "zacPref"
 * preferences. inflatePaymentChannel narrows those flags by amount, device and option and sets row
 * visibility. orderPaymentChannel must run afterwards, because it reads that visibility to
 * reorder, promote and trim the rows; a row click, direct or automatic when only one channel
 * remains, launches the channel screen and finishes this one.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralravel.zalo.devicetrackingsdk.Log;
import com.ralravel.zalo.zalosdk.common.DeviceHelper;
import com.ralravel.zalo.zalosdk.common.Utils;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDKApplication;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentService.PaymentMethodType;
import com.ralravel.zalo.zalosdk.resource.CommonXMLParser;
import com.ralravel.zalo.zalosdk.resource.GlobalData;
import com.quadeno.farmeryz.R;
import com.ralravel.zalo.zalosdk.resource.StringResource;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class PaymentGatewayActivity extends BaseActivity
		implements
			View.OnClickListener {
	/**
	 * Rows of the channel list. mergeView stands for the zing card and telco channels together,
	 * and it is the only one of those three rows shown when both channels are enabled.
	 */
	View mergeView, zingView, telcoView, atmView, redeemView, smsView,
			zingWalletView, googleView, choose_another_channel;
	/**
	 * These start as the enabled flags from preferences. inflatePaymentChannel then clears any
	 * channel that the amount, device or payment option rules out, and onClick relies on the
	 * narrowed values when it restores hidden rows.
	 */
	boolean zingcardChannel, telcoChannel, atmChannel, redeemcodeChannel,
			zingwalletChannel, googlewalletChannel;
	boolean smsChannel;
	ZaloPaymentInfo info;
	JSONObject promotion;
	/**
	 * Number of distinct rows that can be shown, with zing card plus telco counted once as the
	 * merged row. A value of 0 shows the exit alert, 1 opens that channel directly, and above 3
	 * the list may be trimmed.
	 */
	int channelVisible;
	private String appName;
	private Drawable appIcon;
	long durationTimeForAsync;
	String smsServicePhones;
	static final int RC_REQUEST = 40001;
	boolean canBack;
	/**
	 * Code of the channel last paid through successfully, read from preferences with 0 when none
	 * is stored. The ordering and trimming logic treat 0 as no history.
	 */
	int zalosdk_last_success_channel;
	static final int RC_REQUEST_FINISH_ACTIVITY = 40002;
	/**
	 * Server-supplied channel order: objects whose "channel" field names a channel key.
	 * orderPaymentChannel lays the rows out in this order.
	 */
	JSONArray paymentChannel;
	ZaloPaymentOption paymentOption;
	LinearLayout listPayment;

	@Override
	protected void onPause() {
		super.onPause();
		this.overridePendingTransition(R.anim.trans_left_in,
				R.anim.trans_left_out);
	}

	@Override
	protected void onStop() {
		ZaloSDKApplication.dettachObserver(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		// Registers for updateNotify while the screen is started; onStop detaches the same
		// observer so attach and detach stay paired.
		ZaloSDKApplication.attachObserever(this);
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView below.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		int orientation = Utils
				.getScreenOrientation(getWindowManager());
		setRequestedOrientation(orientation);
		if (ZaloSDKApplication.configFullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		canBack = true;
		try {
			Intent intent = getIntent();
			info = ZaloPaymentInfo.parse(intent.getStringExtra("payInfo"));
			boolean useSandbox = intent.getBooleanExtra("useSandbox", false);
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				paymentOption = ZaloPaymentOption.fromJSONString(bundle
						.getString("paymentOption"));
			}
			setContentView(R.layout.zalosdk_payment_gateway_new);

			listPayment = (LinearLayout) this.findViewById(R.id.list_payment);
			listPayment.setVisibility(View.VISIBLE);

			mergeView = findViewById(R.id.zalosdk_merge_card_ctl);
			zingView = findViewById(R.id.zalosdk_zingcard_ctl);
			telcoView = findViewById(R.id.zalosdk_mobile_card_ctl);
			atmView = findViewById(R.id.zalosdk_atm_ctl);
			redeemView = findViewById(R.id.zalosdk_reddem_ctl);
			smsView = findViewById(R.id.zalosdk_sms_ctl);
			zingWalletView = findViewById(R.id.zalosdk_zing_coin_ctl);
			googleView = findViewById(R.id.zalosdk_google_wallet_ctl);
			choose_another_channel = findViewById(R.id.choose_another_channel);
			findViewById(R.id.payment_maintance).setVisibility(View.GONE);
			// The error listener is installed before any loading, so a load failure ends in an
			// alert whose OK button finishes the screen.
			CommonXMLParser.getInstance(this, "zalosdk_payment_gateway")
					.setListener(new CommonXMLParser.Listener() {

						@Override
						public void onErrorLoading() {
							Utils.showAlertDialog(
									PaymentGatewayActivity.this,
									"Có lỗi xảy ra, vui lòng thử lại sau",
									new PaymentAlertDialog.OnOkListener() {

										@Override
										public void onOK() {
											finish();
										}
									});
						}
					});
			// Failures loading strings and bank info are only logged. Later lookups in
			// StringResource.mapStringResource then use their built-in defaults wherever the code
			// has them.
			try {
				CommonXMLParser.getInstance(this, "zalosdk_payment_gateway")
						.loadStringFromXml();
				CommonXMLParser.getInstance(this, "zalosdk_payment_gateway")
						.loadBankInfoFromXml();
			} catch (Exception e) {
				e.printStackTrace();
			}

			durationTimeForAsync = 1800000L;
			try {
				// The default is kept when the key is missing or the value is not a whole number;
				// for example, "abc" throws NumberFormatException.
				durationTimeForAsync = StringResource.mapStringResource
						.get("durationTimeForAsync") == null
						? 1800000L
						: Long.parseLong(StringResource.mapStringResource
								.get("durationTimeForAsync"));
			} catch (NumberFormatException e) {
				durationTimeForAsync = 1800000L;
			}
			Log.i(getClass().getName(), "amount:" + info.amount);
			// Fills appName and appIcon, which must be set before the header code below reads
			// them.
			getInfo();
			if (appIcon != null) {
				Bitmap bmp = Utils
						.getRoundedCornerBitmap(Utils
								.drawableToBitmap(appIcon));
				ImageView img = (ImageView) findViewById(R.id.app_avatar);
				if (img != null && bmp != null)
					img.setImageBitmap(bmp);

			}
			// On a small screen in portrait the header shows the generic prompt instead of the app
			// name.
			if (appName.length() > 0) {
				if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL
						&& DeviceHelper.isScreenPortrait(this)) {
					Utils.setTextViewContent(this,
							R.id.zalosdk_bill_info_ctl, "Chọn kênh thanh toán");
				} else {
					Utils.setTextViewContent(this,
							R.id.zalosdk_bill_info_ctl, appName);
				}
			}
			// A zero or negative amount hides the amount label. A positive one is formatted
			// without decimals and suffixed with the currency.
			if (info.amount > 0) {
				Utils.setTextViewContent(this,
						R.id.payment_method_amount, Utils
								.longToStringNoDecimal(info.amount) + " VNĐ");
			} else {
				TextView view = (TextView) findViewById(R.id.payment_method_amount);
				view.setVisibility(View.GONE);
			}
			if (!DeviceHelper.isScreenPortrait(this)) {
				Utils.setTextViewContent(this,
						R.id.payment_method_name, "Chọn kênh thanh toán");
				TextView upgradeView = ((TextView) findViewById(R.id.payment_method_name));
				upgradeView.setTypeface(null, Typeface.BOLD);
				View headerView = findViewById(R.id.zalosdk_header);
				if (headerView != null
						&& headerView.getVisibility() == View.VISIBLE) {
					// In landscape the header takes 28% of the screen width, but only when that
					// exceeds 155dp. For example, a 2000px-wide screen gives 560px, which is
					// applied if 155dp converts to fewer pixels.
					int width = (int) (Utils
							.getScreenWidth(this) * 0.28);
					if (width > DeviceHelper.pxFromDp(this, 155)) {
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) headerView
								.getLayoutParams();
						lp.width = width;
						headerView.setLayoutParams(lp);
					}
				}
			}
			// Long descriptions are cut to 47 characters plus three dots, so a 60-character text
			// shows as 50 characters. Text of 50 characters or fewer stays whole.
			if (info.displayInfo.length() > 50) {
				Utils.setTextViewContent(this,
						R.id.payment_method_description,
						info.displayInfo.substring(0, 47) + "...");
			} else {
				Utils.setTextViewContent(this,
						R.id.payment_method_description, info.displayInfo);
			}
			if (!TextUtils.isEmpty(info.displayName)) {
				Utils.setTextViewContent(this,
						R.id.item_name, info.displayName);
			}

			findViewById(R.id.zalosdk_exit_ctl).setOnClickListener(this);
			if (findViewById(R.id.channel_back) != null) {
				findViewById(R.id.channel_back)
						.setVisibility(View.INVISIBLE);
			}
			// All channel settings come from the shared "zacPref" store, with every channel off
			// and empty JSON defaults when nothing is saved. A malformed promotion or channel
			// string throws JSONException, which finishes the screen and reports cancel.
			SharedPreferences prefs = getSharedPreferences("zacPref",
					MODE_PRIVATE);
			zingcardChannel = prefs.getBoolean("zingcardChannel", false);
			telcoChannel = prefs.getBoolean("telcoChannel", false);
			atmChannel = prefs.getBoolean("atmChannel", false);
			redeemcodeChannel = prefs.getBoolean("redeemcodeChannel", false);
			smsChannel = prefs.getBoolean("smsChannel", false);
			zingwalletChannel = prefs.getBoolean("zingwalletChannel", false);
			googlewalletChannel = prefs.getBoolean("googlewalletChannel", false);
			smsServicePhones = prefs.getString("smsServicePhones", "[]");
			
			zalosdk_last_success_channel = prefs.getInt("zalosdk_last_success_channel", 0);
			String promotionStr = prefs.getString("promotion", "{}");
			
			String paymentChannelStr = prefs.getString("paymentChannel", "[]");
			promotion = new JSONObject(promotionStr);
			paymentChannel = new JSONArray(paymentChannelStr);
			// In sandbox mode the channel screen opens with the sandbox layout and this screen
			// finishes. Otherwise every row gets this activity as its click listener.
			if (useSandbox) {
				Intent in = new Intent(this, PaymentChannelActivity.class);
				in.putExtra("payInfo", getIntent().getStringExtra("payInfo"));
				in.putExtra("channel", R.layout.zalosdk_sandbox);
				in.putExtra("amount", info.amount);
				startActivity(in);
				this.finish();
			} else {
				mergeView.setOnClickListener(this);
				zingView.setOnClickListener(this);
				telcoView.setOnClickListener(this);
				atmView.setOnClickListener(this);
				redeemView.setOnClickListener(this);
				smsView.setOnClickListener(this);
				zingWalletView.setOnClickListener(this);
				googleView.setOnClickListener(this);
				choose_another_channel.setOnClickListener(this);
			}
			CommonXMLParser.getInstance(this, "zalosdk_payment_gateway")
					.loadViewFromXml();
			boolean isOnline = Utils
					.isOnline(PaymentGatewayActivity.this);

			// The channel list is built only when online. Offline, the screen closes and the
			// listener's onCancel is called, with any exception from it ignored.
			if (isOnline) {
				Log.i("PaymentGatewayActivity", "Get in caching !!");
				initGateWayChannel();
				orderPaymentChannel();
				// If the user expanded the list earlier, the expand entry is clicked again, so
				// every allowed row is shown instead of the trimmed list.
				if (GlobalData.isChooseAnotherChanelClicked) {
					choose_another_channel.performClick();
				}
			} else {
				Toast("Không có kết nối internet, vui lòng thử lại sau",
						Toast.LENGTH_SHORT);
				finish();
				try {
					ZaloPaymentService.Instance.getPaymentListner().onCancel();
				} catch (Exception e2) {
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			finish();
			try {
				ZaloPaymentService.Instance.getPaymentListner().onCancel();
			} catch (Exception e2) {
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			finish();
			try {
				ZaloPaymentService.Instance.getPaymentListner().onCancel();
			} catch (Exception e2) {
			}

		}
	}

	/**
	 * Rearranges listPayment to follow paymentChannel, then lifts the last successful channel to
	 * the top and may hide rows beyond the first few. Removing and re-adding a view moves it to
	 * the end, so after the loop the rows sit in server order. showCode1 and showCode2 keep the
	 * first two recorded channel names, which later decide whether the last-used channel is
	 * already near the top.
	 */
	private void orderPaymentChannel() throws JSONException {
		if (paymentChannel != null) {
			int size = paymentChannel.length();
			int show = 0;
			String showCode1 = "", showCode2 = "";
			for (int i = 0; i < size; i++) {
				boolean isShow = false;
				JSONObject channelItem = paymentChannel.getJSONObject(i);
				String channel = channelItem.getString("channel");
				// Zing card and telco rows only count when visible. When telco's own row is hidden
				// but the merged row is shown, the merged row takes telco's place and is recorded
				// as "mergeChannel".
				if (channel.equals("zingcardChannel")) {
					if (zingView.getVisibility() == View.VISIBLE) {
						isShow = true;
						listPayment.removeView(zingView);
						listPayment.addView(zingView);
					}
				} else if (channel.equals("telcoChannel")) {
					if (telcoView.getVisibility() == View.VISIBLE) {
						isShow = true;
						listPayment.removeView(telcoView);
						listPayment.addView(telcoView);
					} else if (mergeView.getVisibility() == View.VISIBLE) {
						channel = "mergeChannel";
						listPayment.removeView(mergeView);
						listPayment.addView(mergeView);
						if (show == 0)
							showCode1 = channel;
						else if (show == 1)
							showCode2 = channel;
						show++;
					}
				} else if (channel.equals("atmChannel")) {
					// The remaining channels are moved and recorded without a visibility check, so
					// their names can fill showCode1 or showCode2 even when their row is hidden.
					isShow = true;
					listPayment.removeView(atmView);
					listPayment.addView(atmView);
				} else if (channel.equals("smsChannel")) {
					isShow = true;
					listPayment.removeView(smsView);
					listPayment.addView(smsView);
				} else if (channel.equals("zingwalletChannel")) {
					isShow = true;
					listPayment.removeView(zingWalletView);
					listPayment.addView(zingWalletView);
				} else if (channel.equals("googlewalletChannel")) {
					isShow = true;
					listPayment.removeView(googleView);
					listPayment.addView(googleView);
				} else if (channel.equals("redeemcodeChannel")) {
					isShow = true;
					listPayment.removeView(redeemView);
					listPayment.addView(redeemView);
				}
				// Only the first two recorded names are kept; show keeps counting, but later names
				// are not stored.
				if (isShow) {
					if (show == 0)
						showCode1 = channel;
					else if (show == 1)
						showCode2 = channel;
					show++;
				}
			}
			// move the last successfully used channel to the top
			if ((zalosdk_last_success_channel == 122 || zalosdk_last_success_channel == 123 || zalosdk_last_success_channel == 121 || zalosdk_last_success_channel == 100) && mergeView.getVisibility() == View.VISIBLE) {
				listPayment.removeView(mergeView);
				listPayment.addView(mergeView, 0);
			} else if (zalosdk_last_success_channel == 122 || zalosdk_last_success_channel == 123 || (zalosdk_last_success_channel == 121 && telcoView.getVisibility() == View.VISIBLE && !showCode1.equals("telcoChannel") && !showCode2.equals("telcoChannel"))) {
				listPayment.removeView(telcoView);
				listPayment.addView(telcoView, 0);
			} else if (zalosdk_last_success_channel == 100 && zingView.getVisibility() == View.VISIBLE && !showCode1.equals("zingcardChannel") && !showCode2.equals("zingcardChannel")) {
				listPayment.removeView(zingView);
				listPayment.addView(zingView, 0);
			} else if (zalosdk_last_success_channel == 181 && atmView.getVisibility() == View.VISIBLE && !showCode1.equals("atmChannel") && !showCode2.equals("atmChannel")) {
				listPayment.removeView(atmView);
				listPayment.addView(atmView, 0);
			} else if (zalosdk_last_success_channel == 160 && smsView.getVisibility() == View.VISIBLE && !showCode1.equals("smsChannel") && !showCode2.equals("smsChannel")) {
				listPayment.removeView(smsView);
				listPayment.addView(smsView, 0);
			} else if (zalosdk_last_success_channel == 101 && zingWalletView.getVisibility() == View.VISIBLE && !showCode1.equals("zingwalletChannel") && !showCode2.equals("zingwalletChannel")) {
				listPayment.removeView(zingWalletView);
				listPayment.addView(zingWalletView, 0);
			} else if (zalosdk_last_success_channel == 220 && googleView.getVisibility() == View.VISIBLE && !showCode1.equals("googlewalletChannel") && !showCode2.equals("googlewalletChannel")) {
				listPayment.removeView(googleView);
				listPayment.addView(googleView, 0);
			} else if (zalosdk_last_success_channel == 200 && redeemView.getVisibility() == View.VISIBLE && !showCode1.equals("redeemcodeChannel") && !showCode2.equals("redeemcodeChannel")) {
				listPayment.removeView(redeemView);
				listPayment.addView(redeemView, 0);
			}

			// with many channels, show only the top few and a "choose another channel" entry
			if (!(channelVisible > 3 && (channelVisible != 4 || zalosdk_last_success_channel == 0))) {
				choose_another_channel.setVisibility(View.GONE);
			} else if (channelVisible > 3) {
				// Two rows are kept, plus one when the last-success channel was promoted from
				// outside the first two names, so it does not push out a server-chosen row. For
				// example, channelVisible 5 with code 0 keeps top at 2 and hides the third and
				// later visible rows.
				int top = 2;
				int count = 0;
				String showCode = StringResource.convertCodeToStringChannel(zalosdk_last_success_channel);
				// Codes 121, 122, 123 and 100 are treated as the merged card row while it is shown,
				// matching the first branch of the reordering above.
				if ((zalosdk_last_success_channel == 122 || zalosdk_last_success_channel == 123 || zalosdk_last_success_channel == 121 || zalosdk_last_success_channel == 100) && mergeView.getVisibility() == View.VISIBLE) {
					showCode = "mergeChannel"; 
				}
				if (zalosdk_last_success_channel != 0 && showCode != null && !showCode1.equals(showCode)
						&& (!showCode2.equals(showCode))) {
					top = top + 1;
				}
				// Once count passes top, every later child, visible or not, is set to GONE.
				for (int i = 0; i < listPayment.getChildCount(); i++) {
					View childView = listPayment.getChildAt(i);
					if (childView.getVisibility() == View.VISIBLE) {
						count++;
					}
					if (count > top) {
						listPayment.getChildAt(i).setVisibility(View.GONE);
					}
				}
				// The expand entry is moved to the end so it sits below the kept rows.
				listPayment.removeView(choose_another_channel);
				listPayment.addView(choose_another_channel);
				choose_another_channel.setVisibility(View.VISIBLE);
			}
			// In portrait, a non-empty description is moved below all the rows.
			if (DeviceHelper.isScreenPortrait(this)&& !TextUtils.isEmpty(info.displayInfo)) {
				View description = findViewById(R.id.payment_method_description);
				if (description != null) {
					description.setVisibility(View.VISIBLE);
					listPayment.removeView(description);
					listPayment.addView(description);
				}
			}
			
		}
	}

	/**
	 * Replaces the list with an alert saying the amount is not supported, used when no channel
	 * survives filtering. OK closes the screen and calls onCancel, ignoring any exception from the
	 * listener.
	 */
	private void showExitGateway() {
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.zalosdk_activity_alert);
		TextView message = (TextView) findViewById(R.id.zalosdk_message_ctl);
		message.setText(StringResource.mapStringResource.get("zalosdk_amount_not_support"));

		findViewById(R.id.zalosdk_ok_ctl).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
						try {
							ZaloPaymentService.Instance.getPaymentListner()
									.onCancel();
						} catch (Exception e) {
						}

					}
				});

	}

	/**
	 * Hides the activity window before simulating the click, so with a single channel the user
	 * goes straight to that channel's screen without seeing the list.
	 */
	private void performClick(final int id) {
		setVisible(false);
		findViewById(id).performClick();
	}

	/**
	 * Shows the maintenance notice instead of the list, using the string map text when loaded and
	 * a built-in message otherwise.
	 */
	private void showMaintenanceView() {
		findViewById(R.id.gateway_root).setVisibility(View.VISIBLE);
		findViewById(R.id.payment_maintance).setVisibility(View.VISIBLE);
		listPayment.setVisibility(View.GONE);
		if (StringResource.mapStringResource.containsKey("zalosdk_maintance"))
			((TextView) findViewById(R.id.maintance_title)).setText(StringResource.mapStringResource.get("zalosdk_maintance"));
		else
			((TextView) findViewById(R.id.maintance_title)).setText("Hệ thống đang bảo trì, bạn vui lòng thử lại sau");
	}

	/**
	 * Works out which channels can be offered and sets each row's visibility. Maintenance is shown
	 * only when every stored flag is off. Otherwise each flag is narrowed by isAmountSupport; SMS
	 * also needs telephony hardware, and Google wallet also needs verifyGooglePaymentInfo to pass.
	 */
	private void inflatePaymentChannel() {
		boolean maintainance = !zingcardChannel && !telcoChannel
				&& !atmChannel && !smsChannel && !zingwalletChannel
				&& !googlewalletChannel && !redeemcodeChannel;
		if (maintainance) {
			showMaintenanceView();
		} else {
			zingcardChannel = zingcardChannel && isAmountSupport("zingcardChannel");
			telcoChannel = telcoChannel && isAmountSupport("telcoChannel");
			atmChannel = atmChannel && isAmountSupport("atmChannel");
			redeemcodeChannel = redeemcodeChannel && isAmountSupport("redeemcodeChannel");
			smsChannel = smsChannel && isAmountSupport("smsChannel") && getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			zingwalletChannel = zingwalletChannel && isAmountSupport("zingwalletChannel");
			googlewalletChannel = googlewalletChannel	&& ZaloPaymentInfo.verifyGooglePaymentInfo(info) && isAmountSupport("googlewalletChannel");
			// The option filter applies only when an exclude list is given. A channel stays if it
			// is the included type or is not excluded; the merged card counts as included for both
			// zing card and telco, and any telco variant counts for telco. For example, exclude
			// [ATM, SMS] with include ATM keeps ATM and drops SMS.
			if (paymentOption != null) {
				List<PaymentMethodType> excludeType = paymentOption.getExcludePaymentMethodTypes();
				PaymentMethodType includeType = paymentOption.getIncludePaymentMethodType();
				if (excludeType != null) {
					zingcardChannel &= ((includeType == PaymentMethodType.ZING_CARD || includeType == PaymentMethodType.MERGE_CARD) || !excludeType.contains(PaymentMethodType.ZING_CARD));
					telcoChannel &= ((includeType == PaymentMethodType.TELCO || includeType == PaymentMethodType.TELCO_MOBI ||
							includeType == PaymentMethodType.TELCO_VIETTEL || includeType == PaymentMethodType.TELCO_VINAPHONE || includeType == PaymentMethodType.MERGE_CARD) ||
							!excludeType.contains(PaymentMethodType.TELCO));
					atmChannel &= includeType == PaymentMethodType.ATM || !excludeType.contains(PaymentMethodType.ATM);
					redeemcodeChannel &= includeType == PaymentMethodType.REDEEM_CODE || !excludeType.contains(PaymentMethodType.REDEEM_CODE);
					smsChannel &= includeType == PaymentMethodType.SMS || !excludeType.contains(PaymentMethodType.SMS);
					zingwalletChannel &= includeType == PaymentMethodType.ZING_XU || !excludeType.contains(PaymentMethodType.ZING_XU);
					googlewalletChannel &= includeType == PaymentMethodType.GOOGLE_WALLET || !excludeType.contains(PaymentMethodType.GOOGLE_WALLET);
				}
			}
			// Zing card and telco share one merged row, so when both are on they count once: 1 + 1
			// - 1 = 1.
			channelVisible = 0;
			channelVisible += zingcardChannel ? 1 : 0;
			channelVisible += telcoChannel ? 1 : 0;
			channelVisible -= (zingcardChannel && telcoChannel ? 1 : 0);
			channelVisible += atmChannel ? 1 : 0;
			channelVisible += redeemcodeChannel ? 1 : 0;
			channelVisible += smsChannel ? 1 : 0;
			channelVisible += zingwalletChannel ? 1 : 0;
			channelVisible += googlewalletChannel ? 1 : 0;

			mergeView.setVisibility(zingcardChannel && telcoChannel ? View.VISIBLE
					: View.GONE);
			zingView.setVisibility((zingcardChannel && !telcoChannel) ? View.VISIBLE
					: View.GONE);
			telcoView
					.setVisibility(
							(telcoChannel && !zingcardChannel) ? View.VISIBLE
									: View.GONE);
			atmView.setVisibility(atmChannel ? View.VISIBLE : View.GONE);
			redeemView.setVisibility(redeemcodeChannel ? View.VISIBLE
					: View.GONE);
			smsView.setVisibility(smsChannel ? View.VISIBLE : View.GONE);
			zingWalletView.setVisibility(zingwalletChannel ? View.VISIBLE
					: View.GONE);
			googleView.setVisibility(googlewalletChannel ? View.VISIBLE
					: View.GONE);
			// A promotion entry missing "text" or "color" throws here and skips the remaining
			// promotion labels, but the list is still built.
			try {
				initPromotion();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// No channel left shows the unsupported-amount alert. Exactly one hides the list and
			// opens that channel at once, checking the flags in this order.
			if (channelVisible == 0) {
				showExitGateway();
			} else if (channelVisible == 1) {
				findViewById(R.id.gateway_root).setVisibility(View.GONE);

				if (zingcardChannel && telcoChannel) {
					performClick(R.id.zalosdk_merge_card_ctl);
				} else if (zingcardChannel) {
					performClick(R.id.zalosdk_zingcard_ctl);
				} else if (telcoChannel) {
					performClick(R.id.zalosdk_mobile_card_ctl);
				} else if (atmChannel) {
					performClick(R.id.zalosdk_atm_ctl);
				} else if (redeemcodeChannel) {
					performClick(R.id.zalosdk_reddem_ctl);
				} else if (smsChannel) {
					performClick(R.id.zalosdk_sms_ctl);
				} else if (zingwalletChannel) {
					performClick(R.id.zalosdk_zing_coin_ctl);
				} else if (googlewalletChannel) {
					performClick(R.id.zalosdk_google_wallet_ctl);
				}
			}
		}
	}

	/**
	 * Shows a channel's promotion label with the entry's text and color when the text is
	 * non-empty. Both keys are read with getString, so a missing key throws JSONException; a color
	 * string that Color.parseColor cannot read throws IllegalArgumentException.
	 */
	private void customePromotionButton(JSONObject ectractObj,
			int promotionView) throws JSONException {
		if (ectractObj != null) {
			String text = ectractObj.getString("text");
			if (!TextUtils.isEmpty(text)) {
				String color = ectractObj.getString("color");

				TextView button = (TextView) findViewById(promotionView);
				button.setVisibility(View.VISIBLE);
				button.setText(text);
				button.setTextColor(Color.parseColor(color));
				button.setBackgroundDrawable(null);

			}
		}
	}

	/**
	 * Decides whether the payment amount fits a channel's bounds from its promotion entry. It
	 * returns false when promotion is null or empty or the amount is negative. With a zero amount
	 * the suggested amount is tested instead; with no suggestion the channel is accepted, so
	 * amount 0 and suggestAmount 0 give true without checking the bounds.
	 */
	private boolean isAmountSupport(String channelKey) {
		boolean isSupport = false;
		if (promotion == null || promotion.length() == 0 || info.amount < 0) {
			
		} else {
			JSONObject channel = promotion.optJSONObject(channelKey);

			// A channel without an entry has no bounds, as when its row is clicked.
			if (channel == null)
				channel = new JSONObject();
			int minAmount = channel.optInt("minAmount", -1);
			int maxAmount = channel.optInt("maxAmount", -1);
			if (info.amount == 0) {
				if (info.suggestAmount > 0) {
					isSupport = Utils.filterAmount(minAmount, maxAmount,
							info.suggestAmount);
				} else {
					isSupport = true;
				}
			} else {
				isSupport = Utils.filterAmount(minAmount, maxAmount,
						info.amount);
			}
		}

		return isSupport;
	}

	/**
	 * Maps a clicked row id to its promotion entry, with the merged row using the telco entry. An
	 * unknown id or a missing entry gives null, and promotion must be non-null.
	 */
	private JSONObject getJsonchannel(int resource) {
		JSONObject channel = null;
		if (resource == R.id.zalosdk_zingcard_ctl) {
			channel = promotion.optJSONObject("zingcardChannel");
		} else if (resource == R.id.zalosdk_mobile_card_ctl) {
			channel = promotion.optJSONObject("telcoChannel");
		} else if (resource == R.id.zalosdk_merge_card_ctl) {
			channel = promotion.optJSONObject("telcoChannel");
		} else if (resource == R.id.zalosdk_atm_ctl) {
			channel = promotion.optJSONObject("atmChannel");
		} else if (resource == R.id.zalosdk_reddem_ctl) {
			channel = promotion.optJSONObject("redeemcodeChannel");
		} else if (resource == R.id.zalosdk_sms_ctl) {
			channel = promotion.optJSONObject("smsChannel");
		} else if (resource == R.id.zalosdk_zing_coin_ctl) {
			channel = promotion.optJSONObject("zingwalletChannel");
		} else if (resource == R.id.zalosdk_google_wallet_ctl) {
			channel = promotion.optJSONObject("googlewalletChannel");
		}
		return channel;
	}

	/**
	 * The telco entry feeds both the mobile card and the merged card labels, matching
	 * getJsonchannel.
	 */
	private void initPromotion() throws JSONException {
		if (promotion == null || promotion.length() == 0) {
			return;
		}
		JSONObject channel = promotion.optJSONObject("zingcardChannel");
		customePromotionButton(channel, R.id.zalosdk_zingcard_promotion);
		channel = promotion.optJSONObject("telcoChannel");
		customePromotionButton(channel, R.id.zalosdk_mobile_card_promotion);
		customePromotionButton(channel, R.id.zalosdk_merge_card_promotion);
		channel = promotion.optJSONObject("atmChannel");
		customePromotionButton(channel, R.id.zalosdk_atm_promotion);
		channel = promotion.optJSONObject("redeemcodeChannel");
		customePromotionButton(channel, R.id.zalosdk_redeem_promotion);
		channel = promotion.optJSONObject("smsChannel");
		customePromotionButton(channel, R.id.zalosdk_sms_promotion);
		channel = promotion.optJSONObject("zingwalletChannel");
		customePromotionButton(channel, R.id.zalosdk_zing_coin_promotion);
		channel = promotion.optJSONObject("googlewalletChannel");
		customePromotionButton(channel, R.id.zalosdk_google_wallet_promotion);

	}

	/**
	 * Shows the list container before filtering, because inflatePaymentChannel may hide it again
	 * for a single channel.
	 */
	private void initGateWayChannel() throws JSONException {
		findViewById(R.id.gateway_root).setVisibility(View.VISIBLE);
		inflatePaymentChannel();

	}

	@Override
	public void onClick(View view) {

		int id = view.getId();

		if (id == R.id.choose_another_channel) {
			// The global flag outlives this activity, so a recreated gateway expands the list by
			// itself; exit and back clear it.
			GlobalData.isChooseAnotherChanelClicked = true;

			// Restores every row allowed by the narrowed flags, undoing the trimming in
			// orderPaymentChannel; the expand entry then hides itself.
			mergeView
					.setVisibility(zingcardChannel && telcoChannel ? View.VISIBLE
							: View.GONE);
			zingView.setVisibility((zingcardChannel && !telcoChannel) ? View.VISIBLE
					: View.GONE);
			telcoView
					.setVisibility((telcoChannel && !zingcardChannel) ? View.VISIBLE
							: View.GONE);
			atmView.setVisibility(atmChannel ? View.VISIBLE : View.GONE);
			redeemView.setVisibility(redeemcodeChannel ? View.VISIBLE
					: View.GONE);
			smsView.setVisibility(smsChannel ? View.VISIBLE : View.GONE);
			zingWalletView.setVisibility(zingwalletChannel ? View.VISIBLE
					: View.GONE);
			googleView.setVisibility(googlewalletChannel ? View.VISIBLE
					: View.GONE);

			choose_another_channel.setVisibility(View.GONE);

		} else if (id == R.id.zalosdk_exit_ctl) {
			GlobalData.isChooseAnotherChanelClicked = false;
			finish();
			try {
				ZaloPaymentService.Instance.getPaymentListner().onCancel();
			} catch (Exception e) {
			}

		} else if (id == R.id.zalosdk_merge_card_ctl
				|| id == R.id.zalosdk_zingcard_ctl
				|| id == R.id.zalosdk_mobile_card_ctl
				|| id == R.id.zalosdk_atm_ctl || id == R.id.zalosdk_credit_ctl
				|| id == R.id.zalosdk_reddem_ctl || id == R.id.zalosdk_sms_ctl
				|| id == R.id.zalosdk_zing_coin_ctl
				|| id == R.id.zalosdk_google_wallet_ctl) {
			// The channel screen receives the raw payInfo string, the row id as channel, the
			// channel count and the SMS phone list. It also receives the bounds from the promotion
			// entry when one exists, with a missing bound sent as -1.
			Intent in = new Intent(this, PaymentChannelActivity.class);
			in.putExtra("payInfo", getIntent().getStringExtra("payInfo"));
			in.putExtra("channel", id);
			in.putExtra("channelVisible", channelVisible);
			in.putExtra("smsServicePhones", smsServicePhones);
			JSONObject channel = getJsonchannel(id);
			if (channel != null) {
				int minAmount = channel.optInt("minAmount", -1);
				int maxAmount = channel.optInt("maxAmount", -1);
				in.putExtra("minAmount", minAmount);
				in.putExtra("maxAmount", maxAmount);
			}
			if (paymentOption != null) {
				in.putExtra("paymentOption", paymentOption.toJSONString());
			}
			// With a single channel, the next screen is told to force its form off.
			if (channelVisible == 1) {
				in.putExtra("forceOffForm", true);
			}
			// commit writes synchronously, so step0_canBack is stored before the next activity
			// starts.
			SharedPreferences largeValuesPrefs = getSharedPreferences(
					"zacPref", MODE_PRIVATE);
			SharedPreferences.Editor editor = largeValuesPrefs.edit();
			editor.putBoolean("step0_canBack", canBack);
			editor.commit();
			startActivity(in);
			this.finish();

		}
	}

	@Override
	public void onBackPressed() {
		// Clears the expand flag so the next gateway opens with the trimmed list.
		super.onBackPressed();
		GlobalData.isChooseAnotherChanelClicked = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RC_REQUEST results are passed to the payment service, and super runs only when the
		// service does not handle them. Results with other request codes are ignored.
		if (requestCode == RC_REQUEST) {
			if (!ZaloPaymentService.Instance.handleActivityResult(requestCode,
					resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void updateNotify() {
		try {
			if (this.isFinishing() == false) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Utils.showAlertDialog(
								PaymentGatewayActivity.this,
								"Có lỗi xảy ra, vui lòng thử lại sau",
								new PaymentAlertDialog.OnOkListener() {

									@Override
									public void onOK() {
										finish();

									}
								});

					}
				});
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Loads the app name and icon shown in the header, preferring the stored preference value and
	 * the private file appLogo.png. A missing or undecodable file leaves appIcon null, because a
	 * null bitmap throws at setDensity and the exception is caught. The package label and icon
	 * then fill whatever is still empty, and errors are swallowed.
	 */
	private void getInfo() {

		SharedPreferences largeValuesPrefs = getSharedPreferences("zacPref",
				MODE_PRIVATE);
		appName = largeValuesPrefs.getString("appName", "");
		try {
			FileInputStream in = openFileInput("appLogo.png");
			Bitmap myBitmap = BitmapFactory.decodeStream(in);
			in.close();
			myBitmap.setDensity(Bitmap.DENSITY_NONE);
			appIcon = new BitmapDrawable(myBitmap);
		} catch (Exception ex) {

		}
		PackageManager pckManager = getApplicationContext()
				.getPackageManager();
		ApplicationInfo applicationInformation;
		try {
			applicationInformation = pckManager.getApplicationInfo(
					getPackageName(), 0);
			if (TextUtils.isEmpty(appName)) {
				appName = (String) applicationInformation
						.loadLabel(getPackageManager());
			}
			if (appIcon == null) {
				appIcon = applicationInformation.loadIcon(getPackageManager());
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

	}
}
