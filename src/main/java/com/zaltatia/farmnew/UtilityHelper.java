/*
 * Static bridge between the native game engine and Android. The engine calls these methods to show
 * toasts and dialogs, open links, mail and the support app, schedule notifications through a
 * NotifyAdapter and NotifyService, and clear cached files. setActivity must run first, because
 * many methods dereference mActivity and the notification methods use the adapter it opens; the
 * dialog and device-info methods also need setGLSurfaceView. UI work is posted with runOnUiThread,
 * and results go back to native code as Runnables queued on the GL thread that call the native
 * methods. Referrer tracking shares the static flags readyHandle, referrer and hadSendTrack so
 * that the referrer is sent only once.
 */
package com.zaltatia.farmnew;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.widget.Toast;

import com.zaltatia.farm.notification.NotifyAdapter;
import com.zaltatia.farm.notification.NotifyItem;
import com.zaltatia.farm.notification.NotifyService;
import com.zaltatia.tracker.GSNTracker;

import java.io.File;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;

public class UtilityHelper {
	private static final int NOTIFY_ME_ID = 1987;
	public static final String PREF_FILE_NAME = "UtilityPrefs";
	private static String packageHotro = "vng.cs.td.hotro";
	private static String keyContent = "HoTroInterContent";
	private static String keyMyPackage = "PackageName";
	/**
	 * Read without a null check by every method that starts an activity or service or posts to the
	 * UI thread, so setActivity has to run before any of them.
	 */
	static Activity mActivity = null;
	static GLSurfaceView mGLSurfaceView = null;
	private static long zingMeSessionCallback = 0;
	private static int id = 0;
	/**
	 * Created and opened only on the first setActivity call, then reused for every later activity;
	 * onClose closes it.
	 */
	private static NotifyAdapter mDbAdapter = null;
	/**
	 * Set by sendReadyHandle; trackerHandle sends the referrer only after this is true and
	 * referrer is non-empty, and hadSendTrack then blocks any further send.
	 */
	public static boolean readyHandle = false;
	public static String referrer = "";
	public static boolean hadSendTrack = false;
	
	/**
	 * Later calls only swap the activity reference, so the adapter stays bound to the first
	 * activity passed in.
	 */
	public static void setActivity(Activity activity) {
		mActivity = activity;

		if (null == mDbAdapter) {
			mDbAdapter = new NotifyAdapter(activity);
			mDbAdapter.open();
		}
	}

	public static void setGLSurfaceView(GLSurfaceView glSurfaceView) {
		mGLSurfaceView = glSurfaceView;
	}

	/**
	 * The time is multiplied by 1000 before it is stored as _time, so 60 is stored as 60000. Any
	 * exception is printed, and that notification is dropped.
	 */
	public static void addNotify(String content, long time) {
		Log.i("showNotify", content + ":" + time);
		try{
			NotifyItem item = mDbAdapter.getNewAlarm();
			item.set("_content", content);
			item.set("_time", 1000*time);
			Log.i("showNotify", "ID: " + item.getInt("_id") + "time: " + item.getTimeString() + ", " +item.getContentText());
			mDbAdapter.saveNotification(item);
			if(null != item){
				mDbAdapter.saveNotification(item);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	public static void checkAndRemoveOldApp() {
		// The _keyCheckOldVersion flag in UtilityPrefs makes the prompt appear at most once per
		// install.
		boolean hasAlartedShowed = mActivity
				.getSharedPreferences(PREF_FILE_NAME, Activity.MODE_PRIVATE)
				.getBoolean("_keyCheckOldVersion", false);
		if (!hasAlartedShowed && checkExistApp("com.zaltatia.farm")) {
			// The flag is committed before the dialog shows, so choosing the skip button still
			// stops the prompt from returning.
			SharedPreferences.Editor spe = mActivity.getSharedPreferences(
					PREF_FILE_NAME, Activity.MODE_PRIVATE).edit();
			spe.putBoolean("_keyCheckOldVersion", true);
			spe.commit();
			// AlertDialog has to be built on the UI thread, so construction is posted through
			// runOnUiThread.
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(mActivity)
							.setTitle("Gỡ b\ufffd? phiên bản cũ")
							.setMessage(
									"\ufffd?ang có phiên bản cũ, bạn có muốn gỡ b\ufffd? phiên bản cũ không? ")
							.setPositiveButton("Gỡ phiên bản cũ",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											removeApp("com.zaltatia.farm");
										}
									})
							.setNegativeButton("B\ufffd? qua",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// do nothing
										}
									}).create().show();
				}
			});
		}
	}

	public static void sendMail(String receiver, String subject, String body) {
		// The arguments are copied into finals so that the anonymous Runnable can capture them.
		final String mailReceiver = receiver;
		final String mailSuject = subject;
		final String mailBody = body;
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				String subject = mailSuject;
				String[] TO = { mailReceiver };
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type limits the chooser to apps that handle mail; if none
				// can, the ActivityNotFoundException is caught and a toast is shown instead.
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, mailBody);

				try {
					mActivity.startActivity(Intent.createChooser(emailIntent,
							"Send mail..."));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(mActivity,
							"There are no email clients installed.",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private static boolean isAppInstalled(String uri) {
		PackageManager pm = mActivity.getPackageManager();
		boolean installed = false;
		try {
			// NameNotFoundException means the package is absent, so the result is false; any other
			// outcome counts as installed.
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	// Opens the support app with the subject and body, or its store page
	// when the support app is not installed.
	public static void sendToSupportApp(String receiver, String subject,
			String body) {
		// Stays empty if no launcher activity of packageHotro is found.
		String name = "";
		Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
		launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		List<ResolveInfo> resolveInfoList = mActivity.getPackageManager()
				.queryIntentActivities(launcherIntent, 0);
		// Scans every launcher activity for one in packageHotro to get its class name for the
		// explicit intent; if several match, the last one wins.
		for (ResolveInfo info : resolveInfoList)
			if (info.activityInfo.packageName.equalsIgnoreCase(packageHotro)) {
				name = info.activityInfo.name;
			}
		if (!isAppInstalled(packageHotro)) {
			Intent storeIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + packageHotro));
			storeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(storeIntent);
		} else {
			Intent supportIntent = new Intent(Intent.ACTION_MAIN);
			supportIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			supportIntent.setComponent(new ComponentName(packageHotro, name));
			supportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The subject and body are joined by a newline, so "Bug" and "Crash on load" arrive as
			// "Bug\nCrash on load" under keyContent, together with this app's package name under
			// keyMyPackage.
			String sendContent = subject + "\n" + body;
			supportIntent.putExtra(keyContent, sendContent);
			System.out.print(sendContent);
			supportIntent.putExtra(keyMyPackage, mActivity.getPackageName());
			mActivity.startActivity(supportIntent);
		}

	}

	public static void removeApp(String oldPackage) {
		// An ACTION_DELETE intent on a package: URI opens the system's uninstall screen, where the
		// user confirms the removal.
		Uri packageURI = Uri.parse("package:" + oldPackage);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		mActivity.startActivity(uninstallIntent);
	}

	public static boolean checkExistApp(String appPackage) {
		PackageManager pm = mActivity.getApplicationContext()
				.getPackageManager();
		boolean app_installed = false;
		try {
			// Uses getApplicationInfo rather than getPackageInfo, but like isAppInstalled it
			// returns false only on NameNotFoundException.
			pm.getApplicationInfo(appPackage, 0);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * Logs the message and then shows it on the UI thread, using the application context.
	 */
	public static void showShortToast(String msg) {
		final String m = msg;
		Log.i("showShortToast", msg);
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(
						mActivity.getApplicationContext(), m,
						Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	public static void showLongToast(String msg) {
		final String m = msg;
		Log.i("showLongToast", msg);
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(
						mActivity.getApplicationContext(), m,
						Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	public static void showNotify() {
		// The action string tells NotifyService to rebuild its notification.
		Intent i = new Intent(mActivity, NotifyService.class);
		i.setAction("change_notification");
		mActivity.startService(i);
	}

	public static void cancelAllNotification() {
		try {
			Log.i("cancelAllNotification", "cancelAllNotification");
			// Stored notifications are deleted first, then the service is told to stop with
			// "stop_notification"; any exception is printed.
			mDbAdapter.deleteAllNotification();
			Intent intent = new Intent(mActivity, NotifyService.class);
			intent.setAction("stop_notification");
			mActivity.startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onClose() {
		try {
			mDbAdapter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * type is cast to int and passed as modelId, so values outside the int range wrap. The OK
	 * button reports callbackId 1 and selectedIndex 1.
	 */
	public static void showOkDialog(final String title, final String message,
			final String ok, final long type) {
		Log.i("showOkDialog", title + "," + message);
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(mActivity)
						.setTitle(title)
						.setMessage(message)
						.setNeutralButton(ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// The native callback is queued on the GL thread rather
										// than called from the UI thread that handles the click.
										mGLSurfaceView.queueEvent(new Runnable() {
								            @Override
								            public void run() {
								            	nativeOnFinishDialog(1, (int)type, 1);
								            }
								        });
									}
								}).create().show();
			}
		});
	}

	/**
	 * Yes reports selectedIndex 1 and No reports 0. A dialog cancelled without pressing a button
	 * reports nothing, because no cancel listener is set.
	 */
	public static void showYesNoDialog(final String title,
			final String message, final String yes, final String no,
			final long type) {
		Log.i("showYesNoDialog", title + "," + message);
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Log.i("showYesNoDialog", "run");
				new AlertDialog.Builder(mActivity)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										mGLSurfaceView.queueEvent(new Runnable() {
								            @Override
								            public void run() {
								            	nativeOnFinishDialog(1, (int)type, 1);
								            }
								        });
									}
								})
						.setNegativeButton(no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										mGLSurfaceView.queueEvent(new Runnable() {
								            @Override
								            public void run() {
								            	nativeOnFinishDialog(1, (int)type, 0);
								            }
								        });
									}
								}).create().show();
			}
		});
	}

	public static void openLink(String link) {
		Log.i("openLink", link);

		// Any failure, such as a URI no app can handle, is swallowed without feedback.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(intent);
		} catch (Exception e) {

		}
	}
	
	// Uses the app link when the Facebook app is installed, the web link otherwise.
	public static void openFacebookLink(String link, String app_link) {
	   // getPackageInfo throws when the app is absent, and the catch opens the web link. A failure
	   // to start the app link also falls through to the web link.
	   try {
	       mActivity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
	       mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app_link)));
	   } catch (Exception e) {
	       mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	   }
	}

	public static void setDeviceInfos(Activity activity) {
		// The values are gathered on the GL thread so that the native call runs there. Null values
		// become "" before they are passed on.
		mGLSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
            	String phoneNumber = PhoneUtility.getPhoneNumber();
            	if (phoneNumber==null) phoneNumber = "";
            	String mail = PhoneUtility.getMailAccount();
            	if (mail==null) mail = "";
        		String imei = PhoneUtility.getIMEI();
        		if (imei==null) imei = "";
            	nativeSetDeviceInfo(phoneNumber, mail, imei);
            }
        });
	}

	public static void cleanFileData() {
		try {
			// Deletes each entry directly inside the engine's writable path. File.delete fails on
			// a non-empty directory, so subdirectories with content remain, and errors are
			// swallowed.
			File folder = new File(Cocos2dxHelper.getCocos2dxWritablePath());
			File[] arrFile = folder.listFiles();
			for (int i = 0; i < arrFile.length; i++) {
				File file = arrFile[i];
				file.delete();
			}
		} catch (Exception e) {

		}
	}

	public static String getExternalDataPath() {
		return PhoneUtility.getExternalDataPath();
	}

	private static boolean isFileImage(String s) {
		// The extension is taken from the last dot, inclusive, and compared case-sensitively:
		// "a/x.jpg" gives ".jpg" and matches, while "a/x.PNG" gives ".PNG" and does not.
		int index = s.lastIndexOf(".");
		String tmp = s.substring(index);
		Log.d("file image", tmp);
		if (tmp.equals(".jpg") || tmp.equals(".jpeg") || tmp.equals(".png")) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Not recursive: directories are skipped, only image files at this level are deleted, and a
	 * null array is ignored.
	 */
	private static void deleteFileImageCache(File[] files) {
		try {
			if (files != null) {
				for (File file : files) {
					if (!file.isDirectory()) {
						String s = file.getPath();
						if (isFileImage(s)) {
							Log.d("delete file %s", s);
							file.delete();
						}
					}
				}

			}
		} catch (Exception ex) {
		}
	}

	public static void deleteCacheImage() {
		try {
			// Both the internal files directory and the external cache directory are cleaned; the
			// external one can be null, for example when shared storage is unavailable.
			File cacheDir = mActivity.getApplicationContext().getFilesDir();
			if (cacheDir != null) {
				File[] files = cacheDir.listFiles();
				deleteFileImageCache(files);
			}
			File extF = mActivity.getExternalCacheDir();
			if (extF != null) {
				File[] externalFiles = extF.listFiles();
				deleteFileImageCache(externalFiles);
			}

		} catch (Exception ex) {
		}
	}
	
	public static void sendLogLogin(String acountId, String acountType, String openAccount, String zingName) {
		GSNTracker.login(acountId, acountType, openAccount, zingName);
	}
	
	/**
	 * Marks the native side ready, then tries the send at once in case the referrer arrived
	 * earlier.
	 */
	public static void sendReadyHandle(){
		readyHandle = true;
		trackerHandle();
	}

	// Sends the install referrer to native code once, after the native side is ready.
	public static void trackerHandle(){
		// Whichever of readiness or the referrer comes last has to call this method for the send
		// to happen.
		if(readyHandle && referrer!="" && !hadSendTrack){
			Log.i("sendSourceDownload", "Refferrer duoc gui " + referrer);
			nativeSendSourceDownload(referrer);
			hadSendTrack = true;
		}
	}

	/**
	 * Implemented in the native library; this file always calls it from the GL thread through
	 * queueEvent.
	 */
	static native void nativeOnFinishDialog(long callbackId, int modelId,
			int selectedIndex);

	private static native void nativeSetDeviceInfo(String phoneNumber, String mail, String imei);
	
	public static native void nativeSendSourceDownload(String referrer);
	
	public static native void nativeSendReferrer(String text);
}
