/*
 * Static entry point for Zalo login, session checks, payments and user tracking. The instance
 * method init must run first: it stores the activity and view and creates the ZaloAuthen and
 * ZaloPayment objects, and most static methods silently do nothing while these are null. Payment
 * calls turn the caller's integer codes into SDK payment method types and swallow any exception.
 */
package com.zaltatia.social;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;

import com.ralravel.zalo.zalosdk.oauth.ZaloOAuth;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentService;

import java.util.ArrayList;
import java.util.List;

public class ZaloMgr {

	public static Activity mActivity;
	private static GLSurfaceView mGLSurfaceView = null;

	private static ZaloAuthen zaloAuthen = null;
	public static ZaloPayment zaloPayment = null;

	public void init(Activity activity, GLSurfaceView gl_surfaceview) {
		mActivity = activity;
		mGLSurfaceView = gl_surfaceview;
		zaloPayment = new ZaloPayment();
		// The payment object gets the activity through its public field rather than through a
		// constructor.
		zaloPayment.mActivity = mActivity;

		zaloAuthen = new ZaloAuthen();
		zaloAuthen.init(activity, gl_surfaceview);
	}

	public static void authenZalo() {
		if (zaloAuthen != null)
			zaloAuthen.authenZalo();
	}

	public static void login() {
		authenZalo();
	}

	public static void logOut() {
		if (zaloAuthen != null)
			zaloAuthen.logOut();
	}

	/**
	 * Runs the same validate-then-login flow as authenZalo.
	 */
	public void getFriendZalo() {
		if (zaloAuthen != null)
			zaloAuthen.authenZalo();
	}

	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		if (zaloAuthen != null)
			zaloAuthen.onActivityResult(requestCode, resultCode, data);

	}

	public static void callPayment(String key, String gameName,
			String userName, int count) {
		if (zaloPayment != null) {
			try {
				zaloPayment.payment(count, key, gameName, userName);
			} catch (Exception e) {

			}

		}
	}

	/**
	 * Integer codes accepted by callPaymentOptions and callPaymentOption; each one maps to the SDK
	 * payment method type of the same name.
	 */
	private static final int ZING_CARD = 0;
	private static final int TELCO = 1;
	private static final int TELCO_MOBI = 2;
	private static final int TELCO_VIETTEL = 3;
	private static final int TELCO_VINAPHONE = 4;
	private static final int ATM = 5;
	private static final int SMS = 6;

	/**
	 * Unknown codes are skipped and duplicates kept, so option [0, 9, 5] offers ZING_CARD and ATM;
	 * if no code maps, no payment screen is opened.
	 */
	public static void callPaymentOptions(String key, String gameName,
			String userName, int count, int[] option) {
		if (zaloPayment != null) {
			try {
				List<ZaloPaymentService.PaymentMethodType> listType = new ArrayList<ZaloPaymentService.PaymentMethodType>();
				for (int t : option) {
					switch (t) {
					case ZING_CARD:
						listType.add(ZaloPaymentService.PaymentMethodType.ZING_CARD);
						break;
					case TELCO:
						listType.add(ZaloPaymentService.PaymentMethodType.TELCO);
						break;
					case TELCO_MOBI:
						listType.add(ZaloPaymentService.PaymentMethodType.TELCO_MOBI);
						break;
					case TELCO_VIETTEL:
						listType.add(ZaloPaymentService.PaymentMethodType.TELCO_VIETTEL);
						break;

					case TELCO_VINAPHONE:
						listType.add(ZaloPaymentService.PaymentMethodType.TELCO_VINAPHONE);
						break;
					case ATM:
						listType.add(ZaloPaymentService.PaymentMethodType.ATM);
						break;
					case SMS:
						listType.add(ZaloPaymentService.PaymentMethodType.SMS);
						break;
					default:
						break;
					}
				}
				if (listType.size() > 0)
					zaloPayment.paymentOptions(count, key, gameName, userName,
							listType.toArray(new ZaloPaymentService.PaymentMethodType[0]));
			} catch (Exception e) {

			}

		}
	}

	/**
	 * Unlike callPaymentOptions, an unknown code falls back to TELCO instead of being dropped, so
	 * k = 9 opens a TELCO payment.
	 */
	public static void callPaymentOption(String key, String gameName,
			String userName, int count, int k) {
		if (zaloPayment != null) {
			try {
				ZaloPaymentService.PaymentMethodType type;
				switch (k) {
				case ZING_CARD:
					type = ZaloPaymentService.PaymentMethodType.ZING_CARD;
					break;
				case TELCO:
					type = ZaloPaymentService.PaymentMethodType.TELCO;
					break;
				case TELCO_MOBI:
					type = ZaloPaymentService.PaymentMethodType.TELCO_MOBI;
					break;
				case TELCO_VIETTEL:
					type = ZaloPaymentService.PaymentMethodType.TELCO_VIETTEL;
					break;

				case TELCO_VINAPHONE:
					type = ZaloPaymentService.PaymentMethodType.TELCO_VINAPHONE;
					break;
				case ATM:
					type = ZaloPaymentService.PaymentMethodType.ATM;
					break;
				case SMS:
					type = ZaloPaymentService.PaymentMethodType.SMS;
					break;
				default:
					type = ZaloPaymentService.PaymentMethodType.TELCO;
					break;
				}
				zaloPayment.paymentOption(count, key, gameName, userName, type);
			} catch (Exception e) {

			}

		}
	}

	/**
	 * key is not passed on: the static paymentSMS takes only the game name, user name and count,
	 * though the zaloPayment null check still gates the call.
	 */
	public static void callPaymentSms(String key, String gameName,
			String userName, int count) {
		if (zaloPayment != null) {
			try {
				ZaloPayment.paymentSMS(gameName, userName, count);
			} catch (Exception e) {

			}

		}
	}

	public static void validConnectedInit() {
		if (zaloAuthen != null)
			zaloAuthen.validConnectedInit();
	}

	/**
	 * Runs without any init check; the result is only printed to standard output, with no trailing
	 * newline.
	 */
	public static void sendTrackZalo(String openID, String accessToken,
			String pname, String extinfo) {
		ZaloOAuth.Instance.submitAppUserData(openID, accessToken, pname,
				extinfo, new ZaloOAuth.AppUserDataCallback() {
					public void onResult(int statusCode, String message) {
						System.out.print("TRACK:" + message + "ERROR:"
								+ statusCode);

					}
				});
	}
}
