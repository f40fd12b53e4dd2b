/*
 * Holds the SDK version, the default and minimum event store and dispatch intervals, and the log
 * tag. It also holds the server bases, endpoint paths and signing key that DeviceTracker uses.
 */
package com.ralravel.zalo.devicetrackingsdk;

public class Constants {
    public static final String VERSION = "2.0.630.1";
    public static final int DEFAULT_MAX_EVENTS_STORED = 1000;
    public static final long DEFAULT_STORE_EVENTS_INTERVAL = 30000;
    public static final long DEFAULT_DISPATCH_EVENTS_INTERVAL = 60000;
    public static final long MIN_STORE_EVENTS_INTERVAL = 10000;
    public static final long MIN_DISPATCH_EVENTS_INTERVAL = 10000;
    public static final String LOG_TAG = "ZDT";

    static final String BASE_URL = "http://tracking.service.example";
    static final String API_HARDWARE_ID_URL = "/id/mobile/android";
    static final String API_TRACKING_ID_URL = "/apps/mobile/android";
    static final String API_SDK_ID_URL = "/sdk/mobile/android";
    static final String SECRECT_KEY = "YOUR_SECRET_KEY";
    static final String API_OAUTH_STATS = "/oauth/mobile/android";


    /**
     * DeviceTracker appends each endpoint path to this HTTPS base, and also passes the hardware-id
     * path to Utils.getSignature.
     */
    static final String BASE_URL_HTTPS = "https://tracking.service.example";
}
