package com.ralravel.zalo.devicetrackingsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralravel.zalo.zalosdk.common.StringHelper;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    /**
     * The active network's type name ("WIFI", "MOBILE", ...), or "" when there is none.
     */
    public static String getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info == null ? "" : info.getTypeName();
    }

    /**
     * Lowercase hex MD5 of the api path, then each key followed by its value in order, then the
     * secret. The url is not part of it. A null value counts as "", as the form sends it.
     */
    public static String getSignature(String url, String api, String[] keys, String[] values, String secret) {
        StringBuilder sb = new StringBuilder(api);
        // values must be at least as long as keys, or an index exception is thrown. Example: api
        // "/a", keys {"k"}, values {"v"} and secret "s" hash "/akvs".
        for (int i = 0; i < keys.length; i++) {
            sb.append(keys[i]);
            if (values[i] != null)
                sb.append(values[i]);
        }
        sb.append(secret);
        return StringHelper.md5(sb.toString());
    }

    public static JSONObject mapToJSONObject(Map<String, String> map) {
        return new JSONObject(map);
    }

    /**
     * Returns a JSONArray of the list's elements, in order.
     */
    public static JSONArray listToJSONObject(List<String> list) {
        return new JSONArray(list);
    }
}
