package com.ralravel.zalo.devicetrackingsdk.abstracts;

import android.app.Activity;

import java.util.Map;

public abstract interface IEventTracker
{
  public abstract void addEvent(String action, long timestamp, Map<String, String> params);

  public abstract void onStart(Activity activity, Map<String, String> params);

  public abstract void onStop(Activity activity, Map<String, String> params);

  public abstract void setMaxEventsStored(int num);

  public abstract void setDispatchEventsInterval(long ms);

  public abstract void setStoreEventsInterval(long ms);

  public abstract void dispatchEvents();

  public abstract void storeEvents();
}
