package com.ralravel.zalo.devicetrackingsdk.event;

import org.json.JSONObject;

/**
 * One tracked action, with its time in milliseconds and its params as JSON. Nothing changes it
 * after construction.
 */
public class Event
{
  private String action;
  private long timestamp;
  private JSONObject params;

  public Event(String action, long timestamp, JSONObject params)
  {
    this.action = action;
    this.timestamp = timestamp;
    this.params = params;
  }

  public String getAction() {
    return this.action;
  }

  public long getTimestamp() {
    return this.timestamp;
  }

  public JSONObject getParams() {
    return this.params;
  }
}
