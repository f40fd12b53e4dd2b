/*
 * Gathers device and app details and exchanges them with the tracking server for a device id and
 * for an SDK id with its private key, persisting both through Storage. The constructor queues a
 * load step on a HandlerThread that starts on first use. That step reads the stored ids, gathers
 * device info and marks the tracker initialized. It then queues device-id generation if the stored
 * id is empty or expired, and requests the SDK id when it or the key is missing. The getters never
 * block: they return the stored value or null and queue a generation message, with one flag per id
 * holding back further queueing until that generation finishes. submitAppUserData posts changed
 * user attribution values on a thread of its own.
 */
package com.ralravel.zalo.devicetrackingsdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.ralravel.zalo.devicetrackingsdk.abstracts.IDeviceTracker;
import com.ralravel.zalo.devicetrackingsdk.model.Storage;
import com.ralravel.zalo.zalosdk.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.oauth.ZaloOAuth;

import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As its own Handler.Callback, this instance handles the messages it queues on the tracker thread,
 * so loading and every generation step run one at a time there.
 */
public class DeviceTracker implements IDeviceTracker, Handler.Callback {

    /**
     * Message codes for the tracker thread: load stored state, generate a device id, generate an
     * SDK id with private key.
     */
    private static final int ACT_LOAD = 16384;
    private static final int ACT_GEN = 16385;
    private static final int ACT_GEN_SDK_ID = 16386;

    private Storage storage;
    private Context context;
    /**
     * Set only after loadDeviceId has read storage and device info; until then isDeviceIdValid
     * reports false.
     */
    private boolean isInitialized;
    /**
     * Set when device-id generation is queued or running, and cleared when generateDeviceId
     * finishes whatever the outcome.
     */
    private boolean isGeneratingDeviceId;
    private boolean isGeneratingSDKId;

    /**
     * Created by the first sendMessage and reused for all later messages.
     */
    HandlerThread thread;
    Handler handler;

    /**
     * Filled by prepareDeviceInfo on the tracker thread and sent in request bodies; conn is also
     * refreshed by prepareTrackingData. An exception partway through prepareDeviceInfo leaves the
     * fields after it null.
     */
    private String pkg;
    private String pl;
    private String osv;
    private String sdkv;
    private String an;
    private String av;
    private String dId;
    private String aId;
    private String ser;
    private String mod;
    private String ss;
    private String mac;
    private String conn;
    private String mno;

    /**
     * True while a submitAppUserData request thread runs; other calls are ignored until its
     * finally block clears it.
     */
    private boolean isSubmitingOauthStat;


    public String getAn() {
        return an;
    }

    public String getAv() {
        return av;
    }

    /**
     * The load message is queued here, so it runs before any generation message a getter queues
     * later.
     */
    public DeviceTracker(Context context, Storage storage) {
        this.storage = storage;
        this.context = context;

        sendMessage(ACT_LOAD);
    }

    @Override
    public String getSDKId() {
        // Reads storage on the caller's thread; before the load step runs this can still be empty,
        // and the queued message rechecks storage on the tracker thread.
        String sdkId = storage.getSDKId();
        if (TextUtils.isEmpty(sdkId)){
            if (!isGeneratingSDKId) {
                isGeneratingSDKId = true;
                sendMessage(ACT_GEN_SDK_ID);
            }
            sdkId = null;
        }

        return sdkId;
    }

    
    /**
     * Shares isGeneratingSDKId with getSDKId because one server response supplies both the SDK id
     * and the private key, so a missing value in either queues the same request.
     */
    @Override
     public String getPrivateKey() {
        String privateKey = storage.getPrivateKey();
        if (TextUtils.isEmpty(privateKey)){
            if (!isGeneratingSDKId) {
                isGeneratingSDKId = true;
                sendMessage(ACT_GEN_SDK_ID);
            }
            privateKey = null;
        }

        return privateKey;
    }

    @Override
    public String getDeviceId() {
        String deviceId = null;
        // Returns null until loading has finished or while the stored id is empty or expired.
        // Generation is only queued after initialization, so calls made before ACT_LOAD runs queue
        // nothing; the flag stops repeated calls from queueing more while one is pending.
        if (isDeviceIdValid()) {
            Log.v("device id still valid " + storage.getDeviceId());
            deviceId = storage.getDeviceId();
        } else {
            if (isInitialized && !isGeneratingDeviceId) {
                isGeneratingDeviceId = true;
                sendMessage(ACT_GEN);
            }
        }
        return deviceId;
    }

    /**
     * Callback for an asynchronously generated device id.
     *
     */
    public interface GetDeviceIdListener {
        /**
         * Called with the generated device id.
         *
         */
        void onComplete(String zdId);

    }

    /**
     * Set only by the call that actually queues generation; generateDeviceId invokes it on the
     * tracker thread after a successful response and then clears it.
     */
    GetDeviceIdListener getDeviceIdListener;

    /**
     * When the stored id is still valid it is returned directly and the listener is never called;
     * when generation is already pending this listener is not stored.
     */
    @Override
    public String getDeviceId(GetDeviceIdListener getDeviceIdListener) {
        String deviceId = null;
        if (isDeviceIdValid()) {
            Log.v("device id still valid " + storage.getDeviceId());
            deviceId = storage.getDeviceId();
        } else {
            if (isInitialized && !isGeneratingDeviceId) {
                this.getDeviceIdListener = getDeviceIdListener;
                isGeneratingDeviceId = true;
                sendMessage(ACT_GEN);
            }
        }
        return deviceId;
    }

    /**
     * Hardware identifiers only; sent as the device parameter in both the SDK-id and device-id
     * requests.
     */
    @Override
    public JSONObject prepareDeviceIdData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("dId", dId);
            jsonObject.put("aId", aId);
            jsonObject.put("ser", ser);
            jsonObject.put("mod", mod);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Snapshot of the cached device fields; only the connection type is read again, since the
     * network can change after loading.
     */
    @Override
    public JSONObject prepareTrackingData() {
        JSONObject tracking = new JSONObject();
        try {
            conn = Utils.getConnectionType(context);

            tracking.put("pkg", pkg);
            tracking.put("pl", pl);
            tracking.put("osv", osv);
            tracking.put("sdkv", sdkv);
            tracking.put("an", an);
            tracking.put("av", av);
            tracking.put("dId", dId);
            tracking.put("aId", aId);
            tracking.put("ser", ser);
            tracking.put("mod", mod);
            tracking.put("ss", ss);
            tracking.put("mac", mac);
            tracking.put("conn", conn);
            tracking.put("mno", mno);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tracking;
    }

    /**
     * Valid means initialized, a non-empty stored id, and an expiry later than now; for example,
     * an expiry stored 3600000 ms ahead stays valid for one hour.
     */
    private boolean isDeviceIdValid() {
        boolean result = false;
        if (isInitialized) {
            String deviceId = storage.getDeviceId();
            long deviceIdExpiredTime = storage.getDeviceIdExpiredTime();
            if (deviceIdExpiredTime > System.currentTimeMillis() && !deviceId.equals(""))
                result = true;
        }
        return result;
    }

    /**
     * Synchronized so that concurrent first calls from different threads create a single
     * HandlerThread and Handler; messages are then handled in the order sent.
     */
    private synchronized void sendMessage(int what) {
        if (handler == null) {
            thread = new HandlerThread("zdt-device-tracker", 5);
            thread.start();
            handler = new Handler(thread.getLooper(), this);
            Log.v("start device tracker thread");
        }
        Message msg = new Message();
        msg.what = what;
        handler.sendMessage(msg);
    }

    /**
     * Runs on the tracker thread; returning false for unknown codes leaves them to the Handler's
     * own handling.
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case ACT_LOAD:
                // loadDeviceId ends by calling getDeviceId, which queues ACT_GEN behind this
                // message, so any SDK id generated below is already stored when the device-id
                // request reads it.
                loadDeviceId();
                loadSDKId();
                String sdkId = storage.getSDKId();
                String privateKey = storage.getPrivateKey();

                if (TextUtils.isEmpty(sdkId) || TextUtils.isEmpty(privateKey)) {
                    generateSDKId();
                }
                break;
            case ACT_GEN:
                generateDeviceId();
                break;
            case ACT_GEN_SDK_ID:
                // Loading may have generated or read both since this step was queued.
                if (TextUtils.isEmpty(storage.getSDKId()) || TextUtils.isEmpty(storage.getPrivateKey())) {
                    generateSDKId();
                } else {
                    isGeneratingSDKId = false;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    private void loadSDKId() {
        storage.loadSDKId();
    }

    /**
     * Storage must be loaded and device info gathered before isInitialized is set, because
     * getDeviceId only checks or queues generation once the flag is true.
     */
    private void loadDeviceId() {
        storage.loadDeviceId();
        prepareDeviceInfo();
        isInitialized = true;
        // The return value is ignored; this call only queues ACT_GEN if the loaded id is empty or
        // expired.
        getDeviceId();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void prepareDeviceInfo() {
        try {
            PackageManager localPackageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            ApplicationInfo applicationInfo = localPackageManager.getApplicationInfo(packageName, 0);
            PackageInfo info = localPackageManager.getPackageInfo(packageName, 0);
            TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            pkg = packageName;
            pl = "android";
            osv = Build.VERSION.RELEASE;
            sdkv = Constants.VERSION;
            // The app label is URL-encoded as UTF-8, so a label of My App is stored as My+App.
            an = URLEncoder.encode(String.valueOf(applicationInfo.loadLabel(localPackageManager)), "UTF-8");
            av = info.versionName;
            try {
                dId = tel.getDeviceId();
            } catch (Exception e) {
                // without the phone-state permission the other fields are still read
                Log.e(e);
            }
            aId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // Build.SERIAL needs API 9; on older versions ser stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                ser = Build.SERIAL;
            }
            mod = Build.MODEL;

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                // getSize is available from API 13
                Point size = new Point();
                display.getSize(size);
                // Written as width x height in pixels, for example 1080x1920.
                ss = String.valueOf(size.x) + "x" + String.valueOf(size.y);

            } else {
                // use old api
                ss = String.valueOf(display.getWidth()) + "x" + String.valueOf(display.getHeight());
            }

            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = manager.getConnectionInfo();
            mac = wifiInfo.getMacAddress();

            conn = Utils.getConnectionType(context);

            mno = tel.getSimOperator();
        } catch (Exception e) {
            Log.e(e);
        }

    }

    /**
     * Posts the hardware identifiers, app and device details, and the referrer saved under
     * "referrer" in the zacCookie preferences, then stores the returned sdkId and privateKey
     * together. Only error 0 stores anything; a null response, a non-zero error or an exception
     * leaves storage unchanged. The do-while(false) body runs once.
     */
    private void generateSDKId() {
        isGeneratingSDKId = true;

        do {
            try {
                JSONObject deviceInfo = prepareDeviceIdData();

                String url = Constants.BASE_URL_HTTPS + Constants.API_SDK_ID_URL;
                HttpClientRequest httpClientRequest = new HttpClientRequest(HttpClientRequest.Type.POST, url);

                httpClientRequest.addParams("appId", "" + ZaloOAuth.Instance.getAppID());
                httpClientRequest.addParams("sdkv", sdkv);
                httpClientRequest.addParams("pl", "android");
                httpClientRequest.addParams("osv", osv);
                httpClientRequest.addParams("model", mod);
                httpClientRequest.addParams("screenSize", ss);
                httpClientRequest.addParams("device", deviceInfo.toString());

                SharedPreferences pre = context.getSharedPreferences("zacCookie", Context.MODE_PRIVATE);
                String referer = pre.getString("referrer", "");
                httpClientRequest.addParams("ref", referer);
                Log.v("Referer generateSDKId: " + referer);


                JSONObject response = httpClientRequest.getJSON();

                if (response != null) {
                    // the response carries the private key, so its content is not logged
                    Log.v("gen sdk id response received");

                    int error = response.getInt("error");
                    if (error == 0) {
                        JSONObject responseData = response.getJSONObject("data");
                        String sdkId = responseData.optString("sdkId");
                        String privateKey = responseData.optString("privateKey");
                        storage.setSDKId(sdkId, privateKey);
                    }
                } else {
                    Log.v("gen sdk id resp null");
                }
            } catch (Exception e) {
                Log.e(e);
            }

        } while (false);

        // Cleared on every path so that a later getter call can queue another attempt.
        isGeneratingSDKId = false;
    }

    /**
     * Sends a signed POST whose signature covers the same keys and values sent as parameters, and
     * saves the returned deviceId and expiry to storage.
     */
    private void generateDeviceId() {
        isGeneratingDeviceId = true;

        do {

            try {
                JSONObject deviceInfo = prepareDeviceIdData();
                JSONObject tracking = prepareTrackingData();
                Date ts = new Date();
                String appID = "" + ZaloOAuth.Instance.getAppID();
                String oauthCode = ZaloOAuth.Instance.getOAuthCode();
                // Calling getSDKId here queues an SDK-id request if none is stored, while this
                // request still goes ahead with an empty sdkId.
                String sdkId = getSDKId();
                if (sdkId == null) sdkId = "";

                // Keys and values pair by index and must mirror the parameters added below; ts is
                // taken once so the signed and sent timestamps match.
                String[] signatureKeys = new String[]{"pl", "appId", "oauthCode", "device", "data", "ts", "sdkId"};
                String[] signatureValues = new String[]{"android", appID, oauthCode, deviceInfo.toString(), tracking.toString(), "" + ts.getTime(), sdkId};
                String url = Constants.BASE_URL_HTTPS;
                // Built from the base URL, the endpoint path, the key-value pairs and the signing
                // key in Constants.
                String sig = Utils.getSignature(url, Constants.API_HARDWARE_ID_URL, signatureKeys, signatureValues, Constants.SECRECT_KEY);

                Log.v("Dev", "sig: " + sig);

                url = Constants.BASE_URL_HTTPS + Constants.API_HARDWARE_ID_URL;
                HttpClientRequest httpClientRequest = new HttpClientRequest(HttpClientRequest.Type.POST, url);

                httpClientRequest.addParams("pl", "android");
                httpClientRequest.addParams("appId", appID);
                httpClientRequest.addParams("oauthCode", oauthCode);
                httpClientRequest.addParams("device", deviceInfo.toString());
                httpClientRequest.addParams("data", tracking.toString());
                httpClientRequest.addParams("ts", "" + ts.getTime());
                httpClientRequest.addParams("sig", sig);
                httpClientRequest.addParams("sdkId", sdkId);


                Log.v(Constants.LOG_TAG, "gen device id %s %s ", deviceInfo.toString(), tracking.toString());
                JSONObject response = httpClientRequest.getJSON();


                if (response != null) {
                    Log.v("gen device id response " + response.toString());

                    int error = response.getInt("error");
                    if (error == 0) {
                        JSONObject responseData = response.getJSONObject("data");
                        String deviceId = responseData.optString("deviceId");
                        long expired = responseData.optLong("expiredTime");
                        // The server's expiredTime is a duration added to the current time; for
                        // example, 86400000 gives an expiry one day after this response, which
                        // isDeviceIdValid compares with System.currentTimeMillis.
                        long expiredTime = System.currentTimeMillis() + expired;
                        storage.setDeviceId(deviceId, expiredTime);

                        // Runs on the tracker thread after a successful response only; on failure
                        // the listener is kept until the next call that queues generation replaces
                        // it.
                        if (getDeviceIdListener != null) {
                            getDeviceIdListener.onComplete(deviceId);
                            getDeviceIdListener = null;
                        }
                    }
                } else {
                    Log.v("gen device id resp null");
                }
            } catch (Exception e) {
                Log.e(e);
            }
        } while (false);

        // Cleared on every path, so the next getDeviceId call after a failure queues a fresh
        // attempt.
        isGeneratingDeviceId = false;
    }

    @Override
	public void submitAppUserData(final String appUser, final String loginChannel, final String distributionSource, final String appUTMSource, final ZaloOAuth.AppUserDataCallback callback) {
		// Sends only when at least one value differs from what storage holds and no submission is
		// running; a call that changes nothing does nothing and invokes no callback.
		if((!storage.getAppUser().equals(appUser)
			|| !storage.getLoginChannel().equals(loginChannel)
			|| !storage.getDistributionSource().equals(distributionSource)
			|| !storage.getAppUTMSource().equals(appUTMSource)
		) && !isSubmitingOauthStat) {
			isSubmitingOauthStat = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String url = Constants.BASE_URL_HTTPS + Constants.API_OAUTH_STATS;
						HttpClientRequest clientRequest = new HttpClientRequest(HttpClientRequest.Type.POST, url);
					
						clientRequest.addParams("appId", "" + ZaloOAuth.Instance.getAppID());
						clientRequest.addParams("pl", "android");
						clientRequest.addParams("oauthCode", ZaloOAuth.Instance.getOAuthCode());
						// Neither getter blocks: when an id is not yet available its parameter is
						// left out, and the call may queue generation on the tracker thread.
						String deviceId = getDeviceId();
						if (!TextUtils.isEmpty(deviceId)) {
							clientRequest.addParams("zdId", deviceId);
						}
						String sdkId = getSDKId();
						if (!TextUtils.isEmpty(sdkId)) {
							clientRequest.addParams("sdkId", sdkId);
						}
						clientRequest.addParams("appUser", appUser);
						clientRequest.addParams("distrSrc", distributionSource);
						clientRequest.addParams("loginChannel", loginChannel);
						clientRequest.addParams("utmSrc", appUTMSource);
						// Values are saved before the request is sent, so a repeat call with the
						// same values is skipped even if this request then fails.
						storage.setDistributionSource(distributionSource);
						storage.setLoginChannel(loginChannel);
						storage.setAppUser(appUser);
						storage.setAppUTMSource(appUTMSource);
						JSONObject response = clientRequest.getJSON();
						Log.d(response.toString());
						int error = response.getInt("error");
						String message = response.getString("errorMsg");
						// The callback runs on this background thread and only after error and
						// errorMsg were read from the response; any exception skips it without
						// notice.
						if (callback != null) {
							callback.onResult(error, message);
						}
					} catch (Exception e) {
					} finally {
						// Cleared in finally so that a failed request does not block later
						// submissions.
						isSubmitingOauthStat = false;
					}
				}
			}).start();
		}
	}
}
