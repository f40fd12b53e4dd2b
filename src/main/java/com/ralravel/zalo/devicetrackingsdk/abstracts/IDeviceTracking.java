package com.ralravel.zalo.devicetrackingsdk.abstracts;

import android.app.Activity;
import android.content.Context;

import com.ralravel.zalo.devicetrackingsdk.DeviceTracker;
import com.ralravel.zalo.zalosdk.oauth.ZaloOAuth;

import java.util.Map;

public abstract interface IDeviceTracking
{
  public abstract void initialize(Context context);

  public abstract void onStart(Activity activity);

  public abstract void onStart(Activity activity, Map<String, String> params);

  public abstract void onStop(Activity activity);

  public abstract void onStop(Activity activity, Map<String, String> params);

  public abstract void addEvent(String action, Map<String, String> params);

  public abstract void dispatchEvents();

  public abstract void storeEvents();

  public abstract String getVersion();

  public abstract String getDeviceId(DeviceTracker.GetDeviceIdListener listener);

  public abstract String getDeviceId();

  public abstract void submitAppUserData(String appUser, String loginChannel, String distributionSource, String appUTMSource, ZaloOAuth.AppUserDataCallback callback);

  public abstract void setDispatchEventsInterval(long interval);

  public abstract void setStoreEventsInterval(long interval);

  public abstract void setMaxEventsStored(int maxEvents);
}
