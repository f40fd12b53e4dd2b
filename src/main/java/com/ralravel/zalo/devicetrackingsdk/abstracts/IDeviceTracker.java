package com.ralravel.zalo.devicetrackingsdk.abstracts;

import com.ralravel.zalo.devicetrackingsdk.DeviceTracker;
import com.ralravel.zalo.zalosdk.oauth.ZaloOAuth;

import org.json.JSONObject;

public abstract interface IDeviceTracker
{
  public abstract String getSDKId();

  public abstract String getPrivateKey();

  public abstract String getDeviceId();

  public abstract String getDeviceId(DeviceTracker.GetDeviceIdListener listener);

  public abstract JSONObject prepareDeviceIdData();

  public abstract JSONObject prepareTrackingData();

  public abstract void submitAppUserData(String appUser, String loginChannel, String distributionSource, String appUTMSource, ZaloOAuth.AppUserDataCallback callback);
}
