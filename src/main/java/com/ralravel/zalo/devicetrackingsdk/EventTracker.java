package com.ralravel.zalo.devicetrackingsdk;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.ralravel.zalo.devicetrackingsdk.abstracts.IAppTracker;
import com.ralravel.zalo.devicetrackingsdk.abstracts.IDeviceTracker;
import com.ralravel.zalo.devicetrackingsdk.abstracts.IEventTracker;
import com.ralravel.zalo.devicetrackingsdk.event.Event;
import com.ralravel.zalo.devicetrackingsdk.model.Storage;
import com.ralravel.zalo.zalosdk.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.oauth.ZaloOAuth;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every storage access and every network call happens on the single "zdt-event-tracker"
 * HandlerThread. The public methods and timers only post messages, so work is done one message at
 * a time in the order it was posted.
 */
public class EventTracker implements IEventTracker, Handler.Callback {

    Context context;
    private Storage storage;
    private int maxEventStored = Constants.DEFAULT_MAX_EVENTS_STORED;
    private long dipatchEventsInterval = Constants.DEFAULT_DISPATCH_EVENTS_INTERVAL;
    private long storeEventsInterval = Constants.DEFAULT_STORE_EVENTS_INTERVAL;
    private static final int ACT_DISPATCH_EVENTS = 0x5000;
    private static final int ACT_PUSH_EVENTS = 0x5001;
    private static final int ACT_STORE_EVENTS = 0x5002;
    private static final int ACT_LIMIT_EVENTS_SIZE = 0x5003;
    private static final int ACT_LOAD_EVENTS = 0x5004;
    private static final int ACT_GET_SOCIAL_ACC = 0x5005;
    private Timer dispatchTimer;
    private Timer storeTimer;
    private IDeviceTracker deviceTracker;
    private IAppTracker appTracker;
    private boolean isInitialized;
    private Handler handler;
    private HandlerThread thread = new HandlerThread("zdt-event-tracker", 1);

    public static int tempMaxEventStored = Constants.DEFAULT_MAX_EVENTS_STORED;
    public static long tempDipatchEventsInterval = Constants.DEFAULT_DISPATCH_EVENTS_INTERVAL;
    public static long tempStoreEventsInterval = Constants.DEFAULT_STORE_EVENTS_INTERVAL;

    private static final String ACT_ON_START = "on_start";
    private static final String ACT_ON_STOP = "on_stop";

    private JSONArray socialAcc;

    public EventTracker(Context context, Storage storage,
                        IDeviceTracker deviceTracker, IAppTracker appTracker) {
        // The thread must be started before getLooper() is called, or there is no looper to bind
        // the handler to.
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper(), this);
        Log.v("init event tracker");
        this.context = context;
        this.storage = storage;
        this.deviceTracker = deviceTracker;
        this.appTracker = appTracker;
        this.socialAcc = new JSONArray();
        // Loading is the first message posted, so any event pushed after construction is handled
        // after storage has loaded.
        Message msg = new Message();
        msg.what = ACT_LOAD_EVENTS;
        this.handler.sendMessage(msg);
        // The first run of each timer comes one full interval after construction: 60 s for
        // dispatch and 30 s for store.
        if (dipatchEventsInterval > 0)
            scheduleDispatchTimer();
        if (storeEventsInterval > 0)
            scheduleStoreTimer();
        Log.v("start zdt-event-tracker thread");
    }

    @Override
    public void addEvent(String action, long timestamp,
                         Map<String, String> params) {
        Event e = createEvent(action, null, timestamp, params);
        Message msg = new Message();
        msg.what = ACT_PUSH_EVENTS;
        msg.obj = e;
        this.handler.sendMessage(msg);
    }

    @Override
    public void onStart(Activity activity, Map<String, String> params) {
        // Uses the activity's simple class name as "name" unless params already has one.
        Event e = createEvent(ACT_ON_START, activity.getClass().getSimpleName(), params);
        Message msg = new Message();
        msg.what = ACT_PUSH_EVENTS;
        msg.obj = e;
        this.handler.sendMessage(msg);
    }

    @Override
    public void onStop(Activity activity, Map<String, String> params) {
        Event e = createEvent(ACT_ON_STOP, activity.getClass().getSimpleName(), params);
        Message msg = new Message();
        msg.what = ACT_PUSH_EVENTS;
        msg.obj = e;
        this.handler.sendMessage(msg);
    }

    @Override
    public void setMaxEventsStored(int num) {
        // The new limit applies on the handler thread. Lowering it trims stored events at once,
        // once loading is done.
        this.maxEventStored = num;
        Message msg = new Message();
        msg.what = ACT_LIMIT_EVENTS_SIZE;
        this.handler.sendMessage(msg);
    }

    @Override
    public void setDispatchEventsInterval(long ms) {
        if (ms <= 0)
            cancelDispatchTimer();
        else {
            // Intervals under 10 s are raised to 10 s, so 5000 becomes 10000. Zero or negative
            // stops the timer, and only setting a positive value again restarts it.
            this.dipatchEventsInterval = (ms < Constants.MIN_DISPATCH_EVENTS_INTERVAL) ? Constants.MIN_DISPATCH_EVENTS_INTERVAL : ms;
            scheduleDispatchTimer();
        }
    }

    private void cancelDispatchTimer() {
        if (this.dispatchTimer != null) {
            Log.v("cancel dispatch timer");
            this.dispatchTimer.cancel();
            this.dispatchTimer = null;
        }
    }

    private void scheduleDispatchTimer() {
        Log.v("schedule dispatch timer");
        // Cancelling first means only one dispatch timer exists at a time. The first run of the
        // new timer comes one full interval after this call.
        cancelDispatchTimer();
        this.dispatchTimer = new Timer();
        this.dispatchTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread and only posts a message, so storage is never
                // touched from here.
                dispatchEvents();
            }
        }, this.dipatchEventsInterval, this.dipatchEventsInterval);
    }

    @Override
    public void setStoreEventsInterval(long ms) {
        if (ms <= 0)
            cancelStoreTimer();
        else {
            // Same clamp as dispatch: below 10 s becomes 10 s, and zero or negative cancels.
            this.storeEventsInterval = (ms < Constants.MIN_STORE_EVENTS_INTERVAL) ? Constants.MIN_STORE_EVENTS_INTERVAL : ms;
            scheduleStoreTimer();
        }
    }

    private void cancelStoreTimer() {
        if (storeTimer != null) {
            Log.v("cancel store events timer");
            this.storeTimer.cancel();
            this.storeTimer = null;
        }
    }

    private void scheduleStoreTimer() {
        Log.v("schedule store events timer");
        cancelStoreTimer();
        this.storeTimer = new Timer();
        this.storeTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                storeEvents();
            }
        }, this.storeEventsInterval, this.storeEventsInterval);
    }

    @Override
    public void dispatchEvents() {
        Message msg = new Message();
        msg.what = ACT_DISPATCH_EVENTS;
        this.handler.sendMessage(msg);
    }

    @Override
    public void storeEvents() {
        Message msg = new Message();
        msg.what = ACT_STORE_EVENTS;
        this.handler.sendMessage(msg);
    }

    private Event createEvent(String action, String name, Map<String, String> params) {
        return createEvent(action, name, System.currentTimeMillis(), params);
    }

    private Event createEvent(String action, String name, long timestamp,
                              Map<String, String> params) {
        // A null map is replaced. A map passed in by the caller gets "name" written into it.
        if (params == null)
            params = new HashMap<String, String>();
        // A caller-supplied "name" is kept rather than replaced by the activity name.
        if (name != null && !params.containsKey("name")) {
            params.put("name", name);
        }
        return new Event(action, timestamp, Utils.mapToJSONObject(params));
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case ACT_DISPATCH_EVENTS:
                doDispatchEvent();
                return true;
            case ACT_PUSH_EVENTS:
                pushEvent((Event) msg.obj);
                return true;
            case ACT_STORE_EVENTS:
                doStoreEvents();
                return true;
            case ACT_LIMIT_EVENTS_SIZE:
                limitEventsSize();
                return true;
            case ACT_LOAD_EVENTS:
                loadEvents();
                return true;
            case ACT_GET_SOCIAL_ACC:
                getFacebookUserID();
                getGoogleUserId();
                return true;
            default:
                return false;
        }
    }

    private void getGoogleUserId() {
        try {
            // Runs only when GET_ACCOUNTS is granted. Any failure here is swallowed, so lookup
            // problems never stop the dispatch.
            if (com.ralravel.zalo.zalosdk.common.Utils.isPerMissionGranted(
                    context, Manifest.permission.GET_ACCOUNTS)) {
                Account[] accounts;

                AccountManager accManager = AccountManager.get(context);
                accounts = accManager.getAccountsByType("com.google");
                if (accounts.length > 0) {
                    // Only the first Google account is reported.
                    String accountName = accounts[0].name;
                    JSONObject gg = new JSONObject();
                    gg.put("socialId",accountName);
                    gg.put("social", "google");
                    // keep only one google entry
                    for (int i = 0; i < socialAcc.length(); i ++) {
                        JSONObject socialObj = socialAcc.getJSONObject(i);
                        if (socialObj.getString("social").equals("google")) {
                            // Removing before appending keeps at most one "google" entry, and that
                            // entry sits at the end of the array.
                            socialAcc = com.ralravel.zalo.zalosdk.common.Utils.remove(i, socialAcc);
                            break;
                        }
                    }
                    socialAcc.put(gg);
                }
            }
        } catch (Exception ex) {

        }
    }

    private void getFacebookUserID() {
        try {
            // Throws when the Facebook SDK classes are not present. The catch then skips Facebook
            // lookup.
            Class.forName("com.facebook.Session");
            Session session = Session.getActiveSession();
            if (session != null) {
                if (session.isOpened()) {
                    Request request = Request.newMeRequest(session,
                            new Request.GraphUserCallback() {
                                @Override
                                public void onCompleted(GraphUser user, Response response) {
                                    try {
                                        // Ignores the result if the active session changed while
                                        // the request was in flight.
                                        if (session == Session.getActiveSession()) {
                                            if (user != null) {
                                                String user_ID = user.getId();
                                                JSONObject fb = new JSONObject();
                                                fb.put("socialId", user_ID);
                                                fb.put("social", "fb");
                                                // keep only one fb entry
                                                for (int i = 0; i < socialAcc.length(); i ++) {
                                                    JSONObject socialObj = socialAcc.getJSONObject(i);
                                                    if (socialObj.getString("social").equals("fb")) {
                                                        // Keeps at most one "fb" entry, replacing any older
                                                        // id.
                                                        socialAcc = com.ralravel.zalo.zalosdk.common.Utils.remove(i, socialAcc);
                                                        break;
                                                    }
                                                }
                                                socialAcc.put(fb);
                                            }
                                        }
                                    } catch (Exception ex) {

                                    }
                                }
                            });
                    Request[] requests = new Request[1];
                    requests[0] = request;
                    Request.executeBatchAsync(requests);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Runs only on the handler thread. Events stay in storage unless the server answers with error
     * 0, so a failed or rejected post is sent again on a later dispatch with whatever has built up
     * since.
     */
    private void doDispatchEvent() {
        try {
            if (storage.getEvents().size() == 0 || !isInitialized)
                return;

            // Social account lookup is queued behind this message on the same looper, so it
            // finishes after this request. The socialAcc sent here holds what earlier dispatches
            // collected, and the first dispatch sends an empty array.
            Message msg = new Message();
            msg.what = ACT_GET_SOCIAL_ACC;
            this.handler.sendMessage(msg);

            JSONArray appData = Utils.listToJSONObject(appTracker.prepareAppInfoData());
            JSONObject eventData = prepareEventData();

            String zdId = deviceTracker.getDeviceId(), sdkId = deviceTracker.getSDKId(), privateKey = deviceTracker.getPrivateKey(), et;
            if (zdId == null)
                zdId = "";
            if (sdkId == null)
                sdkId = "";

            // without an SDK id the data is sent signed, otherwise encrypted
            if (TextUtils.isEmpty(sdkId))
                et = "0";
            else
                et = "1";

            String an = ((DeviceTracker) deviceTracker).getAn();
            String av = ((DeviceTracker) deviceTracker).getAv();

            String appId = ZaloOAuth.Instance.getAppID() + "", oauthCode = ZaloOAuth.Instance
                    .getOAuthCode();
            if (oauthCode == null)
                oauthCode = "";

            Date date = new Date();
            String ts = date.getTime() + "";
            String strEventData = eventData.toString(),
                    strAppData = appData.toString(),
                    strSocialAcc = this.socialAcc.toString();

            String mUrl = "https://tracking.example", mAPI = "/apps/mobile/android", mSecretKey = "YOUR_SIGNATURE_SECRET";
            String[] mParams = {"pl",
                    "appId", "oauthCode", "data",
                    "apps", "ts", "zdId", "an", "av", "et",  "gzip", "socialAcc"};
            String[] mValues = {"android",
                    appId, oauthCode, strEventData,
                    strAppData, ts, zdId, an, av, et,  "0", strSocialAcc};
            String postUrl = mUrl + mAPI;

            HttpClientRequest request = new HttpClientRequest(
                    HttpClientRequest.Type.POST, postUrl);

            JSONObject jsonObject = null;
            // Signed path: the signature covers every name in mParams with its value in mValues. A
            // parameter added here without also adding it to both arrays in the same position is
            // not covered.
            if (et.equals("0")) {
                String mSig = Utils.getSignature(mUrl, mAPI, mParams, mValues, mSecretKey);

                request.addParams("pl", "android");
                request.addParams("appId", appId);
                request.addParams("oauthCode", oauthCode);
                request.addParams("zdId", zdId);
                request.addParams("data", strEventData);
                request.addParams("apps", strAppData);
                request.addParams("ts", ts);
                request.addParams("sig", mSig);
                request.addParams("an", an);
                request.addParams("av", av);
                request.addParams("gzip", "0");
                request.addParams("et", "0");
                request.addParams("socialAcc", strSocialAcc);

                Log.v("socialAcc: " + strSocialAcc);
                Log.v("submit event data: " + strEventData);
                Log.v("submit apps data: " + strAppData);

                jsonObject = request.getJSON();
            } else {
                JSONObject jsonData = new JSONObject();
                jsonData.put("pl", "android");
                jsonData.put("appId", appId);
                jsonData.put("oauthCode", oauthCode);
                jsonData.put("zdId", zdId);
                jsonData.put("data", strEventData);
                jsonData.put("apps", strAppData);
                jsonData.put("an", an);
                jsonData.put("av", av);
                jsonData.put("socialAcc", strSocialAcc);
                String data = jsonData.toString();

                // The log copy leaves out oauthCode. The encrypted body itself still carries it.
                JSONObject logData = new JSONObject(data);
                logData.remove("oauthCode");
                Log.v("submit data: " + logData.toString());

                byte[] encodeData = com.ralravel.zalo.zalosdk.common.Utils.encrypt(privateKey, data);

                // The body is encrypted, so et, sdkId and gzip travel in the query string where
                // they can be read before decrypting.
                postUrl += "?et=" + 1 + "&sdkId=" + sdkId + "&gzip=0";

                String result = com.ralravel.zalo.zalosdk.common.Utils.postFile(postUrl, "data.dat", "zce", encodeData, null);

                if (result != null) {
                    jsonObject = new JSONObject(result);
                }
            }

            if (jsonObject != null) {
                Log.v("submit tracking to server with result " + jsonObject.toString());
                // getInt throws if "error" is missing. The catch below then logs it and keeps the
                // events.
                int error = jsonObject.getInt("error");
                if (error == 0)
                    storage.clearEvents();
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    private void doStoreEvents() {
        if (!isInitialized)
            return;

        storage.saveEvents();
    }

    /**
     * Drops the event if loading has not finished. In practice loading runs first, because the
     * constructor posts ACT_LOAD_EVENTS before any other message can be queued.
     */
    private void pushEvent(Event e) {
        if (!isInitialized)
            return;

        Log.v(Constants.LOG_TAG, "push event %s %s", e.getAction(), e.getParams());
        storage.addEvent(e);

        // Trims right after each add, so storage grows past maxEventStored by at most one event
        // between checks.
        limitEventsSize();
    }

    private void limitEventsSize() {
        if (!isInitialized)
            return;

        List<Event> events = storage.getEvents();
        // Drops the oldest entries from the front of the list. With 1005 stored and a limit of
        // 1000, the first 5 are removed.
        if (events.size() > maxEventStored) {
            Log.v(Constants.LOG_TAG, "exceed max number of events %d > %d", events.size(),
                    maxEventStored);
            List<Event> removeEvents = new java.util.ArrayList<Event>(events.subList(0, events.size()
                    - maxEventStored));

            for (Event e : removeEvents)
                storage.removeEvent(e);
        }
    }

    /**
     * Sets isInitialized only after storage has loaded. Until then push, store, trim and dispatch
     * all do nothing.
     */
    private void loadEvents() {
        storage.loadEvents();
        isInitialized = true;
    }

    private JSONObject prepareEventData() {
        JSONObject data = new JSONObject();

        JSONObject deviceInfoData = deviceTracker.prepareTrackingData();
        JSONArray jsonEvents = new JSONArray();

        try {
            List<Event> events = storage.getEvents();
            for (Event e : events) {
                JSONObject jsonEvent = e.getParams();
                if (jsonEvent == null)
                    jsonEvent = new JSONObject();
                jsonEvent.put("act", e.getAction());
                // A "ts" passed in by the caller's params takes precedence over the event
                // timestamp. "act" is always overwritten with the action.
                if (!jsonEvent.has("ts"))
                    jsonEvent.put("ts", e.getTimestamp());
                jsonEvents.put(jsonEvent);
            }
            data.put("evt", jsonEvents);
            data.put("dat", deviceInfoData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }

}
