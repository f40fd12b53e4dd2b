/*
 * Declares the contract for a device-tracking component: setup with a Context, start and stop
 * hooks for an Activity with optional string parameters, queuing, sending and storing of events,
 * device-id lookup with or without a listener, submitting app-user data with a callback, and
 * tuning of dispatch interval, store interval and maximum stored events.
 */
package com.ralravel.zalo.devicetrackingsdk.abstracts;

import android.app.Activity;
import android.content.Context;

import com.ralravel.zalo.devicetrackingsdk.DeviceTracker;
import com.ralravel.zalo.zalosdk.oauth.ZaloOAuth;

import java.util.Map;

public interface IDeviceTracking
{
  void initialize(Context context);

  void onStart(Activity activity);

  void onStart(Activity activity, Map<String, String> params);

  void onStop(Activity activity);

  void onStop(Activity activity, Map<String, String> params);

  void addEvent(String action, Map<String, String> params);

  void dispatchEvents();

  void storeEvents();

  String getVersion();

  String getDeviceId(DeviceTracker.GetDeviceIdListener listener);

  String getDeviceId();

  void submitAppUserData(String appUser, String loginChannel, String distributionSource, String appUTMSource, ZaloOAuth.AppUserDataCallback callback);

  void setDispatchEventsInterval(long interval);

  void setStoreEventsInterval(long interval);

  void setMaxEventsStored(int maxEvents);
}
