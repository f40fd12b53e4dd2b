package com.ralravel.zalo.devicetrackingsdk;

import android.app.Activity;
import android.content.Context;

import com.ralravel.zalo.devicetrackingsdk.abstracts.IDeviceTracking;
import com.ralravel.zalo.devicetrackingsdk.model.Storage;
import com.ralravel.zalo.zalosdk.oauth.ZaloOAuth;

import java.util.Map;

/**
 * The SDK's tracking entry point. initialize builds the storage and the trackers; every other
 * call forwards to them and does nothing (or answers null) before initialize. Interval and limit
 * settings made before initialize are kept in EventTracker's temp fields, which initialize applies. A
 * second initialize replaces the trackers and stops the old event timers.
 */
public class DeviceTracking implements IDeviceTracking {

    /**
     * The only instance; the constructor is private.
     */
    public static final DeviceTracking Instance = new DeviceTracking();

    Storage storage;
    DeviceTracker deviceTracker;
    EventTracker eventTracker;

    private DeviceTracking() {
    }

    @Override
    public void initialize(Context context) {
        // The old tracker has to be stopped before the fields are replaced, or it can no longer be
        // reached.
        if (eventTracker != null) {
            eventTracker.setDispatchEventsInterval(0);
            eventTracker.setStoreEventsInterval(0);
        }
        storage = new Storage(context);
        deviceTracker = new DeviceTracker(context, storage);
        eventTracker = new EventTracker(context, storage, deviceTracker, new AppTracker(context));
        // Applies settings made before this call, or kept from an earlier tracker, to the new one.
        eventTracker.setMaxEventsStored(EventTracker.tempMaxEventStored);
        eventTracker.setDispatchEventsInterval(EventTracker.tempDipatchEventsInterval);
        eventTracker.setStoreEventsInterval(EventTracker.tempStoreEventsInterval);
    }

    @Override
    public void onStart(Activity activity) {
        onStart(activity, null);
    }

    @Override
    public void onStart(Activity activity, Map<String, String> params) {
        if (eventTracker != null)
            eventTracker.onStart(activity, params);
    }

    @Override
    public void onStop(Activity activity) {
        onStop(activity, null);
    }

    @Override
    public void onStop(Activity activity, Map<String, String> params) {
        if (eventTracker != null)
            eventTracker.onStop(activity, params);
    }

    @Override
    public void addEvent(String action, Map<String, String> params) {
        if (eventTracker != null)
            eventTracker.addEvent(action, System.currentTimeMillis(), params);
    }

    @Override
    public void dispatchEvents() {
        if (eventTracker != null)
            eventTracker.dispatchEvents();
    }

    @Override
    public void storeEvents() {
        if (eventTracker != null)
            eventTracker.storeEvents();
    }

    @Override
    public String getVersion() {
        return Constants.VERSION;
    }

    @Override
    public String getDeviceId(DeviceTracker.GetDeviceIdListener listener) {
        return deviceTracker == null ? null : deviceTracker.getDeviceId(listener);
    }

    @Override
    public String getDeviceId() {
        return deviceTracker == null ? null : deviceTracker.getDeviceId();
    }

    @Override
    public void submitAppUserData(String appUser, String loginChannel, String distributionSource, String appUTMSource, ZaloOAuth.AppUserDataCallback callback) {
        if (deviceTracker != null)
            deviceTracker.submitAppUserData(appUser, loginChannel, distributionSource, appUTMSource, callback);
    }

    @Override
    public void setDispatchEventsInterval(long interval) {
        // The value is stored first, so a setting made before initialize still reaches the tracker
        // initialize builds. The same holds for the two setters below.
        EventTracker.tempDipatchEventsInterval = interval;
        if (eventTracker != null)
            eventTracker.setDispatchEventsInterval(interval);
    }

    @Override
    public void setStoreEventsInterval(long interval) {
        EventTracker.tempStoreEventsInterval = interval;
        if (eventTracker != null)
            eventTracker.setStoreEventsInterval(interval);
    }

    @Override
    public void setMaxEventsStored(int maxEvents) {
        // Stored unchecked; any limit on maxEvents is left to EventTracker.
        EventTracker.tempMaxEventStored = maxEvents;
        if (eventTracker != null)
            eventTracker.setMaxEventsStored(maxEvents);
    }
}
