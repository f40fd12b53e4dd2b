/*
 * Runs a web OAuth login inside a dialog that hosts a WebView and reports the outcome through
 * WebLoginCallback. init builds the login URL from the app id, signing hash, package name and
 * orientation. An AsyncTask first probes that URL with a GET: a 203 response is reported straight
 * back, and any other code makes the WebView load the page. LoginEventDispacher watches
 * navigations, and a redirect to the callback URL is parsed, reported and intercepted. A back
 * press cancels the dialog, which reports error code -1011.
 */
package com.ralravel.zalo.zalosdk.oauth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralravel.zalo.zalosdk.http.HttpClientRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class ZaloWebLoginGateway extends Dialog {
    private WebView mWebview;
    private Activity activity;
    private String loginUrl;
    private String callbackUrl;
    /**
     * Receives the outcome: -1011 on cancel, 203 from the probe, or the values parsed from the
     * callback redirect.
     */
    private WebLoginCallback callback;

    interface WebLoginCallback {
        /**
         * The accessToken argument receives the redirect's code query value; on cancel or probe
         * results uid is 0 and the strings are empty.
         */
        void onWebLoginResult(Activity activity, int errorCode, long uid, String accessToken, String phoneNumber, String displayName);
    }

    ZaloWebLoginGateway(Activity activity, WebLoginCallback callback) {
        super(activity);
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Calling this does not store the given listener; it reports -1011 to the callback at once.
     */
    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        callback.onWebLoginResult(activity, -1011, 0, "", "", "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which init calls, so it comes
        // first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setCancelable(true);
        init(getContext());
    }

    @Override
    public void onAttachedToWindow() {
        // Lets the dialog show over the lock screen and keeps the screen on while the login page
        // is open.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    void init(Context context) {
        this.loginUrl = "https://oauth.zaloapp.com/v2/auth?app_id=";
        this.callbackUrl = "http://" + Utilities.getApplicationPackageName(context);
        // The probe's onPostExecute runs later on the main thread, after init has finished
        // creating mWebview, so the WebView exists when it loads the URL.
        CheckResponseCode responseCheckTask = new CheckResponseCode();
        responseCheckTask.url = this.getLoginUrl(context);
        responseCheckTask.context = this.getContext();
        responseCheckTask.execute((Void) null);
        this.mWebview = new WebView(this.getContext());
        this.mWebview.getSettings().setJavaScriptEnabled(true);
        this.mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        this.mWebview.getSettings().setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            this.mWebview.getSettings().setAllowContentAccess(true);
        }
        this.mWebview.setWebChromeClient(new WebChromeClient());
        this.mWebview.setWebViewClient(new LoginEventDispacher());
        // Uses super because this class's own setOnCancelListener does not register listeners.
        super.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onWebLoginResult(activity, -1011, 0, "", "", "");
                hide();
            }
        });
        setContentView(this.mWebview);
        mWebview.requestFocus();
    }

    @Override
    public void onBackPressed() {
        // cancel() fires the listener registered in init, which reports -1011 and hides the
        // dialog.
        cancel();
    }

    /**
     * Relies on init having set loginUrl first. The result has the form loginUrl + appId +
     * &sign_key= + hash + &pkg_name= + package + &orientation= + value, with hash and package
     * URL-encoded; if encoding throws, everything appended so far is returned.
     */
    private String getLoginUrl(Context context) {
        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(this.loginUrl);
        try {
            sbUrl.append(ZaloOAuth.Instance.getAppID());
            sbUrl.append("&sign_key=");
            sbUrl.append(URLEncoder.encode(Utilities.getApplicationHashKey(context), "UTF-8"));
            sbUrl.append("&pkg_name=");
            sbUrl.append(URLEncoder.encode(Utilities.getApplicationPackageName(context), "UTF-8"));
            sbUrl.append("&orientation=");
            sbUrl.append(Utilities.getOrientation(context));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return sbUrl.toString();
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void hide() {
        // Stops any page still loading; hide keeps the dialog and its WebView rather than
        // dismissing them.
        this.mWebview.stopLoading();
        super.hide();
    }

    class CheckResponseCode extends AsyncTask<Void, Void, Integer> {
        String url;
        Context context;

        @Override
        protected Integer doInBackground(Void... params) {
            HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.GET, url);
            return request.getResponseCode();
        }

        protected void onPostExecute(Integer result) {
            // A 203 from the probe is reported with no page load.
            if (result == 203) {
                callback.onWebLoginResult(activity, 203, 0, "", "",
                        "");
                hide();
            } else {
                mWebview.loadUrl(this.url);
            }
        }
    }

    class LoginEventDispacher extends WebViewClient {

        @Override
        public void onPageFinished(final WebView view, String url) {
            super.onPageFinished(view, url);
            Handler handler = new Handler();
            // The Handler binds to the current thread's looper, so the scroll to the top runs 500
            // ms later on that thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.scrollTo(0, 0);
                }
            }, 500);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL error cancels the load, so the page is not shown.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A redirect to the app's callback URL carries the login result in its query
            if (isCallbackUrl(url)) {
                CookieManager cookieManager = CookieManager.getInstance();
                // Removes all cookies so the next login page loads without this session's cookies.
                cookieManager.removeAllCookie();
                Log.i(getClass().getName(), callbackUrl);
                Uri uri = Uri.parse(url);
                int errorCode = 0;
                long uid = 0;
                String code = "", phoneNumber = "", displayName = "";
                try {
                    // The error parameter takes precedence. For example, ?error=-5 reports -5 with
                    // uid 0. Otherwise a missing or bad uid throws NumberFormatException, which is
                    // caught, so the callback still runs with errorCode 0, uid 0 and empty
                    // strings.
                    if (uri.getQueryParameter("error") != null) {
                        errorCode = Integer.parseInt(uri.getQueryParameter("error"));
                    } else {
                        uid = Long.parseLong(uri.getQueryParameter("uid"));
                        code = uri.getQueryParameter("code");
                        phoneNumber = uri.getQueryParameter("phone");
                        displayName = uri.getQueryParameter("display_name");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                callback.onWebLoginResult(activity, errorCode, uid, code, phoneNumber, displayName);
                hide();
                // Returning true stops the WebView from loading the callback URL, so the code is
                // never sent over the network.
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        /**
         * Null-safe; path and query are ignored, and scheme and host are compared
         * case-insensitively.
         */
        private boolean isCallbackUrl(String url) {
            if (url == null) {
                return false;
            }
            Uri uri = Uri.parse(url);
            Uri expected = Uri.parse(callbackUrl);
            String expectedScheme = expected.getScheme();
            String expectedHost = expected.getHost();
            return expectedScheme != null && expectedHost != null
                    && expectedScheme.equalsIgnoreCase(uri.getScheme())
                    && expectedHost.equalsIgnoreCase(uri.getHost());
        }
    }

}
