package com.ralravel.zalo.devicetrackingsdk.model;

import java.util.List;

public class PackageNameInfo
{
  /**
   * All three fields are null until set, and toString prints them as "null".
   */
  private List<String> packagedNames;
  private long packagedNamesExpiredTime;
  /**
   * Kept apart from packagedNames, which has its own expiry time.
   */
  private List<String> installedPackagedNames;

  public List<String> getPackagedNames() {
    return this.packagedNames;
  }

  public void setPackagedNames(List<String> packagedNames) {
    this.packagedNames = packagedNames;
  }

  public long getPackagedNamesExpiredTime() {
    return this.packagedNamesExpiredTime;
  }

  public void setPackagedNamesExpiredTime(long packagedNamesExpiredTime) {
    this.packagedNamesExpiredTime = packagedNamesExpiredTime;
  }

  public List<String> getInstalledPackagedNames() {
    return this.installedPackagedNames;
  }

  public void setInstalledPackagedNames(List<String> installedPackagedNames) {
    this.installedPackagedNames = installedPackagedNames;
  }

  public String toString() {
    return "packagedNames=" + this.packagedNames + ", expiredTime=" + this.packagedNamesExpiredTime + ", installedPackagedNames=" + this.installedPackagedNames;
  }
}
