/*
 * Runs the SDK's payment entry points and the background polling of pending SMS payments. A
 * payment call validates the user, restores HTTP cookies kept in the "zacCookie" preferences and
 * hands off to GetPaymentInfoTask, while Google billing calls pass through to one shared
 * GooglePaymentServices created on first setup. SMS transactions from saveSMSTransaction go both
 * to the store and to an in-memory queue; getSucessSMSTransaction loads the stored ones, reports
 * those already marked paid, and posts a message to a "check-sms" handler thread that starts a
 * Timer polling the status URL. Each poll merges queued entries, posts their IDs, reports
 * successes and failures on the main thread and drops expired entries, until cancelTimer stops it
 * when the list empties, a poll throws or the ten-second deadline passes. All of this state lives
 * in the single Instance and is shared by every caller.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralravel.zalo.devicetrackingsdk.Constants;
import com.ralravel.zalo.devicetrackingsdk.Log;
import com.ralravel.zalo.zalosdk.common.TransactionHelper;
import com.ralravel.zalo.zalosdk.common.TransactionSMS;
import com.ralravel.zalo.zalosdk.common.TransactionSMSDataSource;
import com.ralravel.zalo.zalosdk.googlebilling.IabHelper;
import com.ralravel.zalo.zalosdk.googlebilling.Purchase;
import com.ralravel.zalo.zalosdk.http.HttpClientRequestEx;
import com.ralravel.zalo.zalosdk.oauth.GetPaymentInfoTask;
import com.ralravel.zalo.zalosdk.oauth.ZaloOAuth;
import com.quadeno.farmeryz.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the callback both for the background handler thread and for the main-looper handler
 * made in cancelTimer, so handleMessage runs on either thread depending on the message code.
 */
public class ZaloPaymentService implements Handler.Callback {
	
	/**
	 * Replaced on each getSucessSMSTransaction call and read again when each callback runs.
	 */
	private ZaloSMSPaymentListener smsPaymentListener;
	private GooglePaymentServices googlePaymentServices;
	
	private ZaloPaymentListener paymentListener;
	private ZaloTransactionListener transactionListener;
	/**
	 * Opened lazily by whichever of saveSMSTransaction or getSucessSMSTransaction runs first;
	 * getTotalSMSTransactionProcessing reports 0 until then.
	 */
	private TransactionSMSDataSource smsDataSource;
	/**
	 * Set only by the main pay overload; initCookie and saveCookie read it, so they rely on pay
	 * having run first.
	 */
	private SharedPreferences sp;
	public static final ZaloPaymentService Instance = new ZaloPaymentService();
	
	final String TAG = "ZaloPaymentService";

	private ZaloPaymentService() {

	}

	/**
	 * Same as passing a null method type, which leaves the payment option null.
	 */
	public void pay(Activity curAtivity, ZaloPaymentInfo paymentInfo, ZaloPaymentListener paymentListener){
		this.pay(curAtivity, null, paymentInfo, paymentListener);
	}
	
	public void pay(Activity curAtivity, PaymentMethodType paymentMethodType, ZaloPaymentInfo paymentInfo, ZaloPaymentListener paymentListener) {
		ZaloPaymentOption zaloPaymentOption = null;
		// With a method type, the option is built from that method plus the list of all eleven
		// methods.
		if(paymentMethodType != null)
			zaloPaymentOption = new ZaloPaymentOption(paymentMethodType, PaymentMethodType.all());
		this.pay(curAtivity, paymentInfo, zaloPaymentOption, paymentListener);
	}

	/**
	 * The preferences and listener are set before validation, so even a rejected call replaces the
	 * previous listener; on a validation error the message is shown as a toast and onCancel is
	 * called instead of starting the task.
	 */
	public void pay(Activity curAtivity, ZaloPaymentInfo paymentInfo, ZaloPaymentOption zaloPaymentOption, ZaloPaymentListener paymentListener) {
		sp = curAtivity.getSharedPreferences("zacCookie", Context.MODE_PRIVATE);
		this.paymentListener = paymentListener;
		String error = validatePaymentParams(curAtivity, paymentInfo);
		if (error != null) {
			Toast.makeText(curAtivity, error, Toast.LENGTH_LONG).show();
			if (paymentListener != null) {
				paymentListener.onCancel();
			}
		} else {
			// Cookies go into the shared HTTP client before the task runs, so its requests carry
			// the saved session.
			initCookie();
			GetPaymentInfoTask task = new GetPaymentInfoTask(true, curAtivity, paymentInfo, zaloPaymentOption);
			task.execute();
		}
	}

	/**
	 * Checks in a fixed order and reports only the first failure: the payment's app user, then the
	 * OAuth app user, then the login channel. A message ID of 0 means every check passed and gives
	 * null.
	 */
	private String validatePaymentParams(Context context, ZaloPaymentInfo paymentInfo) {
		int messageId = 0;

		if (TextUtils.isEmpty(paymentInfo.appUser)) {
			messageId = R.string.zalosdk_payment_missing_app_user;
		} else if (TextUtils.isEmpty(ZaloOAuth.Instance.getAppUser())) {
			messageId = R.string.zalosdk_tracking_missing_app_user;
		} else if (TextUtils.isEmpty(ZaloOAuth.Instance.getLoginChannel())) {
			messageId = R.string.zalosdk_tracking_missing_login_channel;
		}

		return  messageId == 0 ? null : context.getString(messageId);
	}
	
	/**
	 * Saves only when appTranxID, from and statusUrl are all non-empty; zacTranxID is not checked.
	 * The entry is written to the store and also queued in tempTranxID, so a running poll picks it
	 * up at its next tick.
	 */
	protected void saveSMSTransaction(Context context, String appTranxID, String zacTranxID, String from, String statusUrl) {
		Log.i(TAG, "saveSMSTransaction : appTranxID " + appTranxID + " zacTranxID: " + zacTranxID);
		if (TextUtils.isEmpty(appTranxID) == false 
				&& TextUtils.isEmpty(from) == false
				&& TextUtils.isEmpty(statusUrl) == false) {
			if (smsDataSource == null){
				smsDataSource = new TransactionSMSDataSource(context);
			}
			
			// pending SMS transactions expire after half an hour
			long expriredTime = System.currentTimeMillis() + 1800000L;
			TransactionSMS transaction = new TransactionSMS(appTranxID, zacTranxID, from, statusUrl, expriredTime);
			smsDataSource.addTransactionSMS(transaction);
			if (tempTranxID == null) {
				tempTranxID = new ArrayList<TransactionSMS>();
			}
			tempTranxID.add(transaction);
		}
	}
	
	/**
	 * Counts rows in the store, not the in-memory lists.
	 */
	public int getTotalSMSTransactionProcessing(){
		if (smsDataSource != null){
			List<TransactionSMS> smsTransactions = smsDataSource.getListTransaction();
			return smsTransactions != null ? smsTransactions.size() : 0; 
		} else return 0;		
	}
	
	/**
	 * Transactions saved in this process that a poll has not merged yet; getSMSStatus moves them
	 * into listTranxID and clears this list.
	 */
	List<TransactionSMS> tempTranxID;
	/**
	 * Working list the poll queries, loaded from the store and shrunk as transactions succeed,
	 * fail or expire.
	 */
	List<TransactionSMS> listTranxID;
	private long smsTimeOut;
	
	/**
	 * Message codes for the handler; the timeout code is one above the start code.
	 */
	private static final int ACT_SMS = 16384;
	private static final int ACT_SMS_TIME_OUT = ACT_SMS + 1; 
	
	/**
	 * Blocks a second polling run; cleared by cancelTimer and by each early exit of
	 * getSucessSMSTransaction.
	 */
	private boolean isRunningGetSuccessSMS = false;
	/**
	 * Starts a polling run unless one is active. With no listener, or nothing stored or queued, it
	 * clears the flag and returns. Otherwise it posts ACT_SMS so the timer starts on the handler
	 * thread. Any exception clears the flag so a later call can retry.
	 */
	public synchronized void getSucessSMSTransaction(Context context, ZaloSMSPaymentListener smsPaymentListener){
		Log.d(TAG, 	"isRunningGetSuccessSMS: " + isRunningGetSuccessSMS );
		if (isRunningGetSuccessSMS) return;
		isRunningGetSuccessSMS = true;
		try {
			this.smsPaymentListener = smsPaymentListener;
			if (smsDataSource == null){
				smsDataSource = new TransactionSMSDataSource(context);
			}
			if (tempTranxID == null) {
				tempTranxID = new ArrayList<TransactionSMS>();
			}
			
			if (listTranxID == null){
				listTranxID = new ArrayList<TransactionSMS>();
			}
			// The list is loaded afresh from the store, so entries left by an earlier early return
			// are not listed twice.
			listTranxID.clear();
			listTranxID.addAll(smsDataSource.getListTransaction());
			
			if (this.smsPaymentListener == null){
				isRunningGetSuccessSMS = false;
			} else if (listTranxID.isEmpty() && tempTranxID.isEmpty()) {
				isRunningGetSuccessSMS = false;
			} else {
				
				// Reports transactions a poll marked paid while no listener was set; since a
				// listener is set on this path, their rows are deleted too.
				this.removeSucessTransaction(listTranxID);
				sendMessage(ACT_SMS);
			}
		} catch (Exception e){
			isRunningGetSuccessSMS = false;
		}
	}
	
	/**
	 * Only the first call creates and sets up the billing helper; later calls do nothing, so their
	 * listener is not passed on.
	 */
	protected void setupGoogleBilling(Activity activity, String strKey, IabHelper.OnIabSetupFinishedListener listener){
		//we will reuse for other purchase
		if (googlePaymentServices == null){
			googlePaymentServices = new GooglePaymentServices();
			googlePaymentServices.setupGoogleBilling(activity, strKey, listener);			
		}
	}
	
	/**
	 * This and the following billing wrappers do nothing when setup has not run or the helper was
	 * destroyed.
	 */
	protected void queryInventoryAsync(IabHelper.QueryInventoryFinishedListener mGotInventoryListener){
		if (googlePaymentServices != null){
			googlePaymentServices.queryInventoryAsync(mGotInventoryListener);		
		}
	}
	
	protected void consumeAsync(Purchase purchase, IabHelper.OnConsumeFinishedListener mConsumeFinishedListener){
		if (googlePaymentServices != null) {
			googlePaymentServices.consumeAsync(purchase, mConsumeFinishedListener);
		}
	}
	protected  void launchPurchaseFlow(Activity act, String pID, final String sID, int mRequestCode,
			IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener, String uniqueIdGoogleBilling) {
		if (googlePaymentServices != null) {
			googlePaymentServices.launchPurchaseFlow(act, pID, sID, mRequestCode, mPurchaseFinishedListener, uniqueIdGoogleBilling);
		}
		
	}
	
	/**
	 * Clearing the field lets a later setupGoogleBilling create a fresh helper.
	 */
	public void destroyGooglePaymentResource() {
		if (googlePaymentServices != null) {
			googlePaymentServices.destroy();
			googlePaymentServices = null;
		}

	}
	
	protected String getPricesDev(String itemType, String inappProductId){
		if (googlePaymentServices != null){
			return googlePaymentServices.getPricesDev(itemType, inappProductId);
		} else {
			return "";
		}
	}
	
	/**
	 * false means the result was not handled here, including when billing is not set up.
	 */
	protected boolean handleActivityResult(int requestCode, int resultCode, Intent data){
		if (googlePaymentServices != null){
			return googlePaymentServices.handleActivityResult(requestCode, resultCode, data);
		} else {
			return false;
		}
	}
	
	/**
	 * Keeps the listener for getTransactionListener and opens PaymentChannelActivity, passing the
	 * retry layout's resource ID in the "channel" extra.
	 */
	public void processUncompletedTx(Activity curAtivity, ZaloTransactionListener transactionListener) {
		this.transactionListener = transactionListener;
		
		Intent retryIntent = new Intent(curAtivity, PaymentChannelActivity.class);
		int resId = R.layout.zalosdk_retry;
		retryIntent.putExtra("channel", resId);
		curAtivity.startActivity(retryIntent);
	}
	
	public int getTotalUncompletedTx(Activity curAtivity) {
		TransactionHelper transactionHelper = new TransactionHelper(curAtivity);
		return transactionHelper.getUncompletedTransactionNumber();
	}
	
	/**
	 * Both getters return a Null listener object when none is set, so callers need no null check.
	 */
	protected ZaloPaymentListener getPaymentListner() {
		return paymentListener == null ? new NullZaloPaymentListener() : paymentListener;
	}
	
	public ZaloTransactionListener getTransactionListener() {
		return transactionListener == null ? new NullZaloTransactionListener() : transactionListener;
	}
	
	/**
	 * Each constant's stored name equals its constant name; toString returns that stored name.
	 */
	public static enum PaymentMethodType {
		ZING_CARD("ZING_CARD"),
		TELCO("TELCO"),
		TELCO_MOBI("TELCO_MOBI"),
		TELCO_VIETTEL("TELCO_VIETTEL"),
		TELCO_VINAPHONE("TELCO_VINAPHONE"),
		ATM("ATM"),
		SMS("SMS"),
		ZING_XU("ZING_XU"),
		GOOGLE_WALLET("GOOGLE_WALLET"),
		REDEEM_CODE("REDEEM_CODE"),
		MERGE_CARD("MERGE_CARD");
		private final String name;

		private PaymentMethodType(String s) {
			name = s;
		}

		/**
		 * Compares against the stored name; null gives false instead of throwing.
		 */
		public boolean equalsName(String otherName) {
			return (otherName == null) ? false : name.equals(otherName);
		}

		// give the output in the stored name instead of name()
		@Override
		public String toString() {
			return this.name;
		}

		/**
		 * Builds a new mutable list in declaration order, so callers may change it without
		 * touching the enum.
		 */
		public static List<PaymentMethodType> all() {
			List<PaymentMethodType> result = new ArrayList<PaymentMethodType>();
			for (PaymentMethodType t : PaymentMethodType.values()) {
				result.add(t);
			}

			return result;
		}
	}
	
	/**
	 * Reads the "cookie" preference, a JSON object mapping each cookie name to an object with
	 * value and path, and adds each to the HTTP client; a missing value becomes empty and a
	 * missing path becomes "/". Entries that are not objects are skipped, and unparsable JSON is
	 * printed and ignored.
	 */
	@SuppressWarnings("deprecation")
	public void initCookie(){
		JSONObject jObj;
		try {
			jObj = new JSONObject(sp.getString("cookie", "{}"));
			Iterator<?> it = jObj.keys();
			while (it.hasNext()) {
				String k =  it.next().toString();
				JSONObject cookieObj = jObj.optJSONObject(k);
				if (cookieObj != null){
					HttpClientRequestEx.addCookie(k, cookieObj.optString("value", ""), cookieObj.optString("path", "/"));
				}	
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the format initCookie reads, so a cookie sid=abc at path / becomes
	 * {"sid":{"value":"abc","path":"/"}}. A null store is replaced by an empty one, which saves
	 * "{}". Cookies sharing a name overwrite each other and the last one is kept.
	 */
	public void saveCookie(){
		if (HttpClientRequestEx.gCookie == null) {
			HttpClientRequestEx.gCookie = new BasicCookieStore();
		}
		List<Cookie> cookies = HttpClientRequestEx.gCookie.getCookies();
		
		int size = cookies.size();
		JSONObject jsObj = new JSONObject();
		JSONObject jsCookie = null;
		Cookie cookie;
		for (int index = 0; index < size; index ++) {
			cookie = cookies.get(index);
			jsCookie = new JSONObject();
			try {
				jsCookie.put("value", cookie.getValue());
				jsCookie.put("path", cookie.getPath());
				jsObj.put(cookie.getName(), jsCookie);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			// commit writes synchronously; any failure while saving is swallowed.
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("cookie", jsObj.toString());
			editor.commit();
		} catch (Exception e) {
		
		}
	}
	
	/**
	 * Background thread and handler for ACT_SMS; cancelTimer quits and nulls the thread, so the
	 * next sendMessage builds a new pair.
	 */
	HandlerThread thread;
	Handler handler;
	
	private synchronized void sendMessage(int what){
		if (handler == null || thread == null) {
			thread = new HandlerThread("check-sms", 5);
			thread.start();
            handler = new Handler(thread.getLooper(), this);
		}
		
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);		
	}
	
	/**
	 * ACT_SMS arrives on the background thread and starts the timer; ACT_SMS_TIME_OUT arrives on
	 * the main thread from cancelTimer. Any other code is reported as unhandled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case ACT_SMS:
				scheduleTimer();
				return true;
			case ACT_SMS_TIME_OUT:
				if (smsPaymentListener != null){
					smsPaymentListener.onSMSTransactionTimeOut();
				}
				return true;
		}		
		return false;
	}
	
	/**
	 * Ends a polling run. It posts ACT_SMS_TIME_OUT on every stop, so onSMSTransactionTimeOut is
	 * also called when the list simply empties or a poll throws, not only at the deadline.
	 * Clearing both lists drops unpolled entries from memory while their rows stay in the store.
	 */
	private void cancelTimer(){
		isRunningGetSuccessSMS = false;

		Handler handler = new Handler(Looper.getMainLooper(), this);
		Message msg = new Message();
		msg.what = ACT_SMS_TIME_OUT;
		handler.sendMessage(msg);
		
		Log.d(TAG, "TIMER WAS CANCELLED");
		if (timer != null) {
            timer.cancel();
            timer = null;
        }

		if (thread != null) {
			thread.quit();
			thread = null;
		}

		if (tempTranxID != null
				&& tempTranxID.isEmpty() == false) {
			tempTranxID.clear();
		}
		
		if (listTranxID != null
				&& listTranxID.isEmpty() == false) {
			listTranxID.clear();
		}
	}
	
	Timer timer;
	/**
	 * Runs on the background thread. Any existing timer is cancelled first so that only one timer
	 * polls.
	 */
	private void scheduleTimer(){
		if (listTranxID.isEmpty() && tempTranxID.isEmpty()) {
			cancelTimer();
		} else {
			if (timer != null){
				timer.cancel();
				timer = null;
			}
			// poll every five seconds, give up after ten seconds
			smsTimeOut = System.currentTimeMillis() + 10000L;
			timer = new Timer();
			// Ticks start at once: ticks near 0 s and 5 s poll, a tick near 10 s polls only if not
			// yet strictly past the deadline, and the first tick past it cancels. The task runs on
			// the Timer's own thread.
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// Past the deadline cancelTimer runs and this tick polls no more.
					if(smsTimeOut < System.currentTimeMillis()){
						cancelTimer();
						return;
					}
					
					try {
						getSMSStatus();
					} catch (JSONException e) {
						// Any failure of a poll, such as a malformed reply, ends the run.
						cancelTimer();
					} catch (Exception e){
						cancelTimer();
					}
				}
			}, 0, 5000L);
		}
	}
	
	/**
	 * Matches on appTranxID, so a queued entry already loaded from the store is not added twice.
	 */
	private boolean checkContainTransaction(List<TransactionSMS> transactions, TransactionSMS transaction) {
		for (TransactionSMS transactionSMS : transactions) {
			if (transactionSMS.appTranxID.equals(transaction.appTranxID)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Merges queued entries, then sends one request for the whole list. For IDs "A1" and "B2" the
	 * built text "A1 B2 " is trimmed and its spaces become commas, giving "A1,B2".
	 */
	private void getSMSStatus() throws JSONException {
		if (tempTranxID.isEmpty() == false) {
			for (TransactionSMS transaction : tempTranxID) {
				if (checkContainTransaction(listTranxID, transaction) == false) {
					listTranxID.add(transaction);	
				}
			}
			tempTranxID.clear();
		}
		if (!listTranxID.isEmpty()) {
			StringBuilder sb = new StringBuilder(256);
			for (Iterator<TransactionSMS> iter = listTranxID.iterator(); iter
					.hasNext();) {
				TransactionSMS transactionSMS = iter.next();
				sb.append(transactionSMS.zacTranxID).append(" ");
			}
			String zacTranxID = sb.toString().trim().replace(" ", ",");

			// Every entry is posted to the first entry's status URL.
			getSMSStatus(listTranxID, zacTranxID, listTranxID.get(0).statusUrl);

			// Expiry is checked after the reply, so an entry settled by this poll is reported as
			// paid or failed rather than timed out.
			removeExpiredTransaction(listTranxID);

		} else {
			cancelTimer();
		}
	}

	/**
	 * Decodes the URL as UTF-8 and posts the joined IDs with the first entry's "from" and the SDK
	 * version. The reply must be a JSON array whose items carry "status" and "zacTranxId"; a
	 * missing key throws and the caller ends polling. Status 1 is paid, below 0 is failed, and any
	 * other value keeps the entry pending.
	 */
	private void getSMSStatus(final List<TransactionSMS> listTranxID,
			final String zacTranxID, final String statusURL)
			throws JSONException {

		StringBuilder sb = new StringBuilder(256);

		try {
			sb.append(URLDecoder.decode(statusURL, "utf-8"));
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

		// get status
		Log.d(TAG, "Submit: " + sb.toString());
		HttpClientRequestEx request = new HttpClientRequestEx(HttpClientRequestEx.Type.POST, sb.toString());
		request.addParams("zacTranxID", zacTranxID);
		request.addParams("from", listTranxID.get(0).from);
		request.addParams("version", Constants.VERSION);
		JSONArray result = null;
		result = new JSONArray(request.getText());
		if (result != null) {
			Log.d(TAG, "Result: " + result.toString());
			int status = 0;
			long amount = 0;
			JSONObject object = null;
			TransactionSMS transactionSMS = null;
			String txIDFromJSON = null;
			ZaloPaymentWraper paymentWraper = null;
			int rowAff = 0;
			for (int index = 0, size = result.length(); index < size; ++index) {
				object = result.getJSONObject(index);
				status = object.getInt("status");
				txIDFromJSON = object.getString("zacTranxId");
				// Looked up by zacTranxID, unlike checkContainTransaction, which matches
				// appTranxID.
				transactionSMS = getTransactionSMS(listTranxID, txIDFromJSON);
				// With a listener the row is deleted and success reported; without one the row is
				// kept with status 1 and the amount, so a later getSucessSMSTransaction reports it
				// through removeSucessTransaction.
				if (status == 1) {
					amount = object.optLong("amount");
					Log.d(TAG, "removeSucessTransaction LIST " + transactionSMS.zacTranxID);
					listTranxID.remove(transactionSMS);

					// callback to the developer if it's listening to this
					// servicePayment
					if (smsPaymentListener != null) {
						rowAff = smsDataSource.deleteTransaction(transactionSMS.appTranxID);
						Log.d(TAG, "removeSucessTransaction DB: " + transactionSMS.zacTranxID 
												+ " " + rowAff  + " row");
						paymentWraper = new ZaloPaymentWraper(ZaloPaymentResultCode.ZAC_RESULTCODE_SUCCESS
								, ZaloPaymentStatus.ZAC_TRANXSTATUS_SUCCESS, amount, transactionSMS.appTranxID, 160
								, null, null);
						callBackToMainThread(paymentWraper);
					} else {
						transactionSMS.status = 1;
						transactionSMS.amount = amount;
						smsDataSource.updateTransactionSMS(transactionSMS);
						Log.d(TAG, "updateTransactionSMS DB: " + transactionSMS.zacTranxID);
					}
				} else if (status < 0) { // fail
					Log.d(TAG, "removeFailTransaction LIST " + transactionSMS.zacTranxID);
					listTranxID.remove(transactionSMS);					
					if (smsPaymentListener != null) {
						paymentWraper = new ZaloPaymentWraper(ZaloPaymentResultCode.ZAC_RESULTCODE_FAIL
								, ZaloPaymentStatus.ZAC_TRANXSTATUS_FAIL, 0, transactionSMS.appTranxID, 160
								, null, null);
						callBackToMainThread(paymentWraper);
					}
					// Failed rows are deleted whether or not a listener was told.
					rowAff = smsDataSource.deleteTransaction(transactionSMS.appTranxID);
					Log.d(TAG, "removeFailTransaction DB: " + transactionSMS.zacTranxID  + " " + rowAff  + " row");
				}
			}
		}
	}

	/**
	 * Drops entries with status 1 through the iterator while looping. Without a listener a paid
	 * entry leaves the list but its row stays in the store.
	 */
	private void removeSucessTransaction(final List<TransactionSMS> listTranxID) {
		TransactionSMS transactionSMS = null;
		ZaloPaymentWraper paymentWraper = null;
		int rowAff = 0;
		for (Iterator<TransactionSMS> iter = listTranxID.iterator(); iter.hasNext();) {
			transactionSMS = iter.next();
			if (transactionSMS.status == 1){
				Log.d(TAG, "removeSucessTransaction LIST CACHE" + transactionSMS.zacTranxID);
				iter.remove();
				// callback to the developer if it's listening to this
				// servicePayment
				if (smsPaymentListener != null) {
					rowAff = smsDataSource.deleteTransaction(transactionSMS.appTranxID);
					Log.d(TAG, "removeSucessTransaction DB CACHE: " + transactionSMS.zacTranxID
																+ " " + rowAff  + " row");
					paymentWraper = new ZaloPaymentWraper(ZaloPaymentResultCode.ZAC_RESULTCODE_SUCCESS
							, ZaloPaymentStatus.ZAC_TRANXSTATUS_SUCCESS,
							transactionSMS.amount, transactionSMS.appTranxID, 160,
							null, null);
					callBackToMainThread(paymentWraper);
				}
			}
		}
	}
	
	/**
	 * An entry counts as expired once expiredTime is at or before now, which for one saved at time
	 * T is from T plus 1800000 ms. With a listener it is reported as an SMS timeout with fail
	 * status and zero amount; its row is deleted either way.
	 */
	private void removeExpiredTransaction(final List<TransactionSMS> listTranxID) {
		TransactionSMS transactionSMS = null;
		int rowAff = 0;
		ZaloPaymentWraper paymentWraper = null;
		for (Iterator<TransactionSMS> iter = listTranxID.iterator(); iter.hasNext();) {
			transactionSMS = iter.next();
			
			if (transactionSMS.expiredTime <= System.currentTimeMillis()){
				Log.d(TAG, "removeExpiredTransaction LIST " + transactionSMS.zacTranxID);
				iter.remove();
				if (smsPaymentListener != null) {					
					paymentWraper = new ZaloPaymentWraper(ZaloPaymentResultCode.ZAC_RESULTCODE_SMS_TIMEOUT
							, ZaloPaymentStatus.ZAC_TRANXSTATUS_FAIL, 0, transactionSMS.appTranxID, 160
							, null, null);
					callBackToMainThread(paymentWraper);
				}
				rowAff = smsDataSource.deleteTransaction(transactionSMS.appTranxID);
				Log.d(TAG, "removeExpiredTransaction DB: " + transactionSMS.zacTranxID  + " " + rowAff  + " row");
			}
		}
	}
	
	/**
	 * Posts to the main looper so listener callbacks do not run on the timer thread; the listener
	 * current when the task runs receives the result, and none if it is null then.
	 */
	private void callBackToMainThread(final ZaloPaymentWraper paymentWraper){
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				if (smsPaymentListener != null)
					smsPaymentListener.onComplete(paymentWraper);
			}
		});
	}
    
    /**
     * Linear search by zacTranxID; returns null when no entry matches.
     */
    private TransactionSMS getTransactionSMS(List<TransactionSMS> listTranxID, String zacTranxID){
    	TransactionSMS transactionSMS;
    	for(Iterator<TransactionSMS> iter = listTranxID.iterator(); iter.hasNext();) {
    		transactionSMS = iter.next();
    		if (transactionSMS.zacTranxID.equals(zacTranxID)){
    			return transactionSMS;
    		}
    	}
    	return null;
    }
}
