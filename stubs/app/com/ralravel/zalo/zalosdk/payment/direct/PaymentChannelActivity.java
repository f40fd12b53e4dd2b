/*
 * Stand-in for the SDK's payment forms (cards, ATM, wallets, SMS, Google Play, sandbox) and the
 * service behind them: no form is filled in, each channel pays at once and finishes.
 * - the retry layout replays the pending transactions (TransactionHelper) for the game's
 *   transaction listener;
 * - the SMS row saves an SMS transaction (status URL and first service phone) for polling and
 *   calls onSMSCallBack with its zacTranxID;
 * - the Google row buys the bill's item through the app store stand-in (IabHelper.paid);
 * - any other row and the sandbox layout are unpaid unless a test sets paid: unpaid, the payment
 *   is kept as a pending transaction and reported FAIL; paid, it is reported SUCCESS.
 * A paid channel is kept as the last successful one, which the gateway lists first.
 * The zacTranxID of a bill is "zac" + its appTranxID.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.app.Activity;
import android.os.Bundle;

import com.quadeno.farmeryz.R;
import com.ralravel.zalo.devicetrackingsdk.DeviceTracking;
import com.ralravel.zalo.zalosdk.common.Transaction;
import com.ralravel.zalo.zalosdk.common.TransactionDataSource;
import com.ralravel.zalo.zalosdk.common.TransactionHelper;
import com.ralravel.zalo.zalosdk.googlebilling.IabHelper;
import com.ralravel.zalo.zalosdk.googlebilling.IabResult;
import com.ralravel.zalo.zalosdk.googlebilling.Purchase;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PaymentChannelActivity extends Activity {
	static final String STATUS_URL = "https://gw.credits.zaloapp.com/transaction/getStatus";
	static final String SMS_STATUS_URL = "https://gw.credits.zaloapp.com/sms/getStatus";
	static final int RC_GOOGLE = 40001;

	/** Set by a test to make the forms' payments paid. */
	public static boolean paid;

	final ZaloPaymentService service = ZaloPaymentService.Instance;
	int channel;
	ZaloPaymentInfo info;
	String zacTranxID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		channel = getIntent().getIntExtra("channel", 0);
		if (channel == R.layout.zalosdk_retry) {
			setContentView(channel);
			new TransactionHelper(this).doProcessTransaction(new ZaloTransactionListener() {

				@Override
				public void onComplete(List<Transaction> transactions, boolean isFinishProcessing) {
					service.getTransactionListener().onComplete(transactions, isFinishProcessing);
					finish();
				}
			});
			return;
		}
		try {
			info = ZaloPaymentInfo.parse(getIntent().getStringExtra("payInfo"));
			zacTranxID = "zac" + info.appTranxID;
			if (channel == R.id.zalosdk_sms_ctl) {
				String phone = new JSONArray(getIntent().getStringExtra("smsServicePhones")).optString(0);
				service.saveSMSTransaction(this, info.appTranxID, zacTranxID, phone, SMS_STATUS_URL);
				service.getPaymentListner().onSMSCallBack(zacTranxID);
				finish();
			} else if (channel == R.id.zalosdk_google_wallet_ctl) {
				buyOnGooglePlay();
			} else {
				if (channel == R.layout.zalosdk_sandbox) {
					setContentView(channel);
				}
				if (!paid) {
					new TransactionDataSource(this).addTransaction(new Transaction(info.appTranxID, zacTranxID,
							DeviceTracking.Instance.getDeviceId(), String.valueOf(channelCode()), STATUS_URL));
				}
				report(paid);
				finish();
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	private void buyOnGooglePlay() {
		service.setupGoogleBilling(this, "", new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {
				if (result.isFailure()) {
					endGooglePlay(false);
					return;
				}
				service.launchPurchaseFlow(PaymentChannelActivity.this, info.items.get(0).itemID,
						IabHelper.ITEM_TYPE_INAPP, RC_GOOGLE, new IabHelper.OnIabPurchaseFinishedListener() {

							@Override
							public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
								if (result.isFailure()) {
									endGooglePlay(false);
									return;
								}
								service.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {

									@Override
									public void onConsumeFinished(Purchase purchase, IabResult result) {
										endGooglePlay(result.isSuccess());
									}
								});
							}
						}, info.appTranxID);
			}
		});
	}

	private void endGooglePlay(boolean paid) {
		service.destroyGooglePaymentResource();
		report(paid);
		finish();
	}

	private void report(boolean paid) {
		if (paid) {
			getSharedPreferences("zacPref", MODE_PRIVATE).edit()
					.putInt("zalosdk_last_success_channel", channelCode()).commit();
		}
		ZaloPaymentWraper result = paid
				? new ZaloPaymentWraper(ZaloPaymentResultCode.ZAC_RESULTCODE_SUCCESS,
						ZaloPaymentStatus.ZAC_TRANXSTATUS_SUCCESS, info.amount, info.appTranxID, channelCode(),
						zacTranxID, null)
				: new ZaloPaymentWraper(ZaloPaymentResultCode.ZAC_RESULTCODE_FAIL,
						ZaloPaymentStatus.ZAC_TRANXSTATUS_FAIL, 0, info.appTranxID, channelCode(), zacTranxID, null);
		service.getPaymentListner().onComplete(result);
	}

	/** The channel's code, as StringResource pairs them (merged cards count as telco). */
	private int channelCode() {
		if (channel == R.id.zalosdk_zingcard_ctl) {
			return 100;
		} else if (channel == R.id.zalosdk_merge_card_ctl || channel == R.id.zalosdk_mobile_card_ctl) {
			return 121;
		} else if (channel == R.id.zalosdk_atm_ctl) {
			return 181;
		} else if (channel == R.id.zalosdk_sms_ctl) {
			return 160;
		} else if (channel == R.id.zalosdk_zing_coin_ctl) {
			return 101;
		} else if (channel == R.id.zalosdk_google_wallet_ctl) {
			return 220;
		} else if (channel == R.id.zalosdk_reddem_ctl) {
			return 200;
		}
		return 0;
	}
}
