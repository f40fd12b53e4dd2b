package com.ralravel.zalo.devicetrackingsdk.model;

public class DeviceIdInfo
{
  /**
   * Starts as "" rather than null, so an info never filled in holds no null id.
   */
  private String deviceId = "";
  /**
   * 0 until set.
   */
  private long deviceIdExpiredTime;

  public String getDeviceId() {
    return this.deviceId;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public long getDeviceIdExpiredTime() {
    return this.deviceIdExpiredTime;
  }

  public void setDeviceIdExpiredTime(long deviceIdExpiredTime) {
    this.deviceIdExpiredTime = deviceIdExpiredTime;
  }

  public String toString() {
    return "deviceId=" + this.deviceId + ", expiredTime=" + this.deviceIdExpiredTime;
  }
}
