/*
 * Launches other apps through ACTION_VIEW intents: a URL in the browser, a Facebook profile, or
 * the SMS composer. All methods are static and use the activity stored by the constructor, which
 * must run first; launch failures are only printed.
 */
package com.zaltatia.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class SmsMgr {
	static Activity mActivity;

	public SmsMgr(final Activity act)
	{
		mActivity = act;
	}
	public static void callHttpRequest(String httpRequest)
	{
		try
		{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse(httpRequest));
			mActivity.startActivity(browserIntent);
            return;
		}
		catch (Exception e)
		{
	                e.printStackTrace();
		}
	}

	public static void openLinkFacebook(String httpRequest, String idFB)
	{
        try {
            // throws when the Facebook app is not installed
            mActivity.getPackageManager().getPackageInfo(
                    "com.facebook.katana", 0);
            String profileRequest = "fb://profile/" + idFB;
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(profileRequest));
            mActivity.startActivity(browserIntent);
        } catch (Exception e1) {
            try {
                httpRequest = "http://www.facebook.com/" + httpRequest;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(httpRequest));
                mActivity.startActivity(browserIntent);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
	}

	/**
	 * The intent is started on the UI thread; a failure there, such as no SMS app, is only
	 * printed.
	 */
	public static void sendSms(String number, String text)
	{
		try {
			final Intent smsIntent = new Intent(Intent.ACTION_VIEW);

			// The MIME type targets the messaging app, and the address and sms_body extras prefill
			// the recipient and the message text.
			smsIntent.setType("vnd.android-dir/mms-sms");
			smsIntent.putExtra("address",number);
			smsIntent.putExtra("sms_body",text);
			
			
			mActivity.runOnUiThread(new Runnable() {
                public void run() {
	                try {
	                    mActivity.startActivity(smsIntent);
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	        });
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
