package com.ralravel.zalo.devicetrackingsdk;

/**
 * The tracking SDK's log: android.util.Log, under Constants.LOG_TAG unless a tag is given.
 */
public class Log {

    public static void v(String msg) {
        android.util.Log.v(Constants.LOG_TAG, msg);
    }

    /**
     * format goes through String.format, so a literal '%' must be written "%%" or formatting
     * throws.
     */
    public static void v(String tag, String format, Object... args) {
        android.util.Log.v(tag, String.format(format, args));
    }

    public static void d(String msg) {
        android.util.Log.d(Constants.LOG_TAG, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void e(Throwable e) {
        // String.valueOf turns a null message into "null".
        android.util.Log.e(Constants.LOG_TAG, String.valueOf(e.getMessage()), e);
    }
}
