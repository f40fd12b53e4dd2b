package com.ralravel.zalo.devicetrackingsdk.abstracts;

import android.app.Activity;

import java.util.Map;

public interface IEventTracker
{
  void addEvent(String action, long timestamp, Map<String, String> params);

  void onStart(Activity activity, Map<String, String> params);

  void onStop(Activity activity, Map<String, String> params);

  void setMaxEventsStored(int num);

  /**
   * Intervals are in milliseconds; DeviceTracking passes 0 to stop an old tracker's timers.
   */
  void setDispatchEventsInterval(long ms);

  void setStoreEventsInterval(long ms);

  void dispatchEvents();

  void storeEvents();
}
