package com.ralravel.zalo.devicetrackingsdk.model;

public class SDKIDInfo
{
  /**
   * Both start as "" so an info never filled in holds no nulls.
   */
  private String sdkId = "";
  private String privateKey = "";

  public String getSdkId() {
    return this.sdkId;
  }

  public void setSdkId(String sdkId) {
    this.sdkId = sdkId;
  }

  public String getPrivateKey() {
    return this.privateKey;
  }

  public void setPrivateKey(String privateKey) {
    this.privateKey = privateKey;
  }

  /** Leaves out the private key, which goes to the log. */
  public String toString() {
    return "sdkId=" + this.sdkId;
  }
}
