/*
 * Fetches a session key on a background thread and hands the result back to native code on the GL
 * render thread. setGLSurfaceView must be called before getZingMeSessionKey, since the result is
 * delivered through that view's queueEvent.
 */
package com.zaltatia.social;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.quadeno.zing.SessionkeyZingMe;

public class SocialManager
{
    private static Activity mActivity = null;
    static GLSurfaceView mGLSurfaceView  = null;
    public SocialManager()
    {

    }

    public static void setActivity(Activity act)
    {
        mActivity = act;
    }

    public static void setGLSurfaceView(GLSurfaceView view)
    {
        mGLSurfaceView = view;
    }

    private static long zingMeSessionCallback = 0;
    /**
     * callback is an opaque native address that is passed back unchanged, so the native side can
     * match the reply to its request.
     */
    public static void getZingMeSessionKey(String userId, String oauthCode, long callback)
    {
        final String user = userId;
        final String pass = oauthCode;
        final long callback_address = callback;
        Log.i("getZingMeSessionKey", "getZingMeSessionKey");
        // The blocking key request runs on a new thread so the caller returns at once.
        Thread t = new Thread(new Runnable() {
            public void run() {
                final String sessionKey = SessionkeyZingMe.getSessionkeySSO3(user, pass, true);
                final int result;
                Log.i("test", sessionKey);
                // An empty key counts as failure and reports result 0; any other key reports 1.
                if (sessionKey.compareToIgnoreCase("") == 0) {
                    result = 0;
                }
                else {
                    result = 1;
                }
                mGLSurfaceView.queueEvent(new Runnable() {
                    public void run() {
                        Log.i("test", sessionKey);
                        nativeZingSessionRequestComplete(callback_address, sessionKey, result);
                    }
                });
            }
        });
        t.start();
    }

    native static void nativeZingSessionRequestComplete(long address, String sessionkey, int result);
}
