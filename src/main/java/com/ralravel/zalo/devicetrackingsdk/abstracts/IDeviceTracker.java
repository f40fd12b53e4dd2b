package com.ralravel.zalo.devicetrackingsdk.abstracts;

import com.ralravel.zalo.devicetrackingsdk.DeviceTracker;
import com.ralravel.zalo.zalosdk.oauth.ZaloOAuth;

import org.json.JSONObject;

/**
 * What DeviceTracking needs from a device tracker: the ids and key, and the data sent with them.
 */
public interface IDeviceTracker
{
  String getSDKId();

  String getPrivateKey();

  String getDeviceId();

  String getDeviceId(DeviceTracker.GetDeviceIdListener listener);

  JSONObject prepareDeviceIdData();

  JSONObject prepareTrackingData();

  void submitAppUserData(String appUser, String loginChannel, String distributionSource, String appUTMSource, ZaloOAuth.AppUserDataCallback callback);
}
