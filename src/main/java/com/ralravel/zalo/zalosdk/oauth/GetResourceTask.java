/*
 * Runs in the background to refresh resource configuration. When the device is online it reads the
 * last stored version, posts it to the configuration endpoint and, if the server returns a new
 * version, checks the payload's MD5 checksum, stores it, clears and extracts it into
 * unzipFolder/version and reloads the XML view cache. When no new payload is taken, it extracts
 * the locally stored data for the current version instead. It then records the extraction path and
 * app name in the "zacPref" preferences and saves the app logo to a private file.
 */
package com.ralravel.zalo.zalosdk.oauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import com.ralravel.zalo.devicetrackingsdk.Log;
import com.ralravel.zalo.zalosdk.common.DimensionHelper;
import com.ralravel.zalo.zalosdk.common.StringHelper;
import com.ralravel.zalo.zalosdk.common.Utils;
import com.ralravel.zalo.zalosdk.common.VersionDataSource;
import com.ralravel.zalo.zalosdk.http.HttpClientRequestEx;
import com.ralravel.zalo.zalosdk.resource.CommonXMLParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GetResourceTask extends AsyncTask<Void, Void, Void> {
	final String _zipResUrl = "https://gw.credits.zaloapp.com/configuration/getUpdate";

	Activity activity;
	String unzipFolder;
	String version;
	private VersionDataSource datasource;

	/**
	 * Picks the extraction root: "/zac" under external storage when available, otherwise the app's
	 * private "temp" directory. If neither applies, unzipFolder stays null.
	 */
	public GetResourceTask(Activity activity) {
		super();
		this.activity = activity;
		File localApplicationFolder = activity.getDir("temp", Context.MODE_PRIVATE);

		if (Utils.isExternalStorageAvailable()) {
			unzipFolder = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/zac";
			File fUnzip = new File(unzipFolder);
			if (!fUnzip.isDirectory()) {
				fUnzip.mkdirs();
			}
		} else {
			if (localApplicationFolder != null
					&& localApplicationFolder.isDirectory()) {
				unzipFolder = localApplicationFolder.getAbsolutePath();
			}
		}
	}

	private boolean isInsideUnzipFolder(String name) throws IOException {
		// Canonical paths resolve "." and ".." segments so both sides can be compared by prefix;
		// String.valueOf turns a null folder into the text "null" rather than throwing.
		File base = new File(String.valueOf(unzipFolder)).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		// Accepts only a strict descendant of the base. With base "/sdcard/zac", "3.1" gives
		// "/sdcard/zac/3.1" and passes, while "../x" resolves to "/sdcard/x" and fails, as does ""
		// or ".", which resolve to the base itself.
		return !target.equals(base)
				&& target.getPath().startsWith(base.getPath() + File.separator);
	}

	/**
	 * Deletes children before their parent, because File.delete does not remove a non-empty
	 * directory.
	 */
	void DeleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				DeleteRecursive(child);

		fileOrDirectory.delete();
	}

	/**
	 * Posts the version, OS type, app ID and, when available, the Zalo user ID; returns whatever
	 * JSON the request yields, possibly null.
	 */
	private JSONObject getResourceJSON(String url, String version) {
		HttpClientRequestEx request = new HttpClientRequestEx(
				HttpClientRequestEx.Type.POST, url);
		request.addParams("version", version);
		request.addParams("osType", "Android");
		request.addParams("appID",
				ZaloOAuth.Instance.getAppID() + "");
		if (ZaloOAuth.Instance != null) {
			try {
				long zaloID = ZaloOAuth.Instance.getZaloId();
				request.addParams("uid", zaloID + "");
			} catch (InitializedException e) {
				e.printStackTrace();
			}
			
		}
		return request.getJSON();
	}

	@Override
	protected Void doInBackground(Void... unUse) {
		try {
			boolean isOnline = Utils.isOnline(activity);
			if (isOnline) {
				datasource = new VersionDataSource(activity);
				String lastVersion = datasource.getLastVersion();
				// The default version gets the screen density appended
				if (lastVersion.equals("2.0.0.")) {
					version = (lastVersion + DimensionHelper
							.getDensity(activity));
				} else {
					version = lastVersion;
				}

				JSONObject json = getResourceJSON(_zipResUrl, version);

				if (json != null) {
					Log.i(getClass().getName(), json.toString());
					try {
						int resultCode = json.getInt("resultCode");
						// A negative result code skips all resource handling, but the app name and
						// logo below are still saved.
						if (resultCode >= 0) {
							String data = "";
							// An isUpdated value of false means the server sent a newer
							// configuration.
							if (!json.getBoolean("isUpdated")) {
								final String newVersion = json.getString("version");
								if (!isInsideUnzipFolder(newVersion)) {
									throw new IOException("Invalid resource version: " + newVersion);
								}
								version = newVersion;
								// The new folder is named before it is loaded below.
								activity.getSharedPreferences("zacPref", Context.MODE_PRIVATE).edit()
										.putString("unzipFolder", unzipFolder + "/" + version).commit();
								data = json.getString("configurations");
								String md5 = json.optString("cfgCheckSum", "");
								String localMD5 = StringHelper.md5(data);
								// Data is stored and extracted only when the checksums match. On a
								// mismatch, data is still non-empty, so the local fallback below
								// is skipped as well.
								if (md5.equals(localMD5)) {
									datasource.addResourceVersion(version, data);
									File oldFolder = new File(unzipFolder + "/"
											+ version);
									// Clears any earlier extraction of this version before
									// decompressing into it.
									DeleteRecursive(oldFolder);
									File config = new File(unzipFolder + "/"
											+ version + "/ConfigUnzip/config.xml");
									if (!config.exists()) {
										Utils.decompress(data, unzipFolder + "/"
												+ version);
										CommonXMLParser.loadXmlViewsToCache(activity);
									}									
								}
								
							}
							// Runs when no new configuration was taken, restoring the stored data
							// for the current version.
							if (data ==null || data.trim().equals("")) {
								JSONObject localData = datasource
										.getResourceVersion(version);
								if (localData != null) {
									data = localData.getString("data");
									File fUnzip = new File(unzipFolder);
									if (!fUnzip.isDirectory()) {
										fUnzip.mkdirs();
									}
									Utils.decompress(data, unzipFolder + "/"
											+ version);
									CommonXMLParser.loadXmlViewsToCache(activity);
								}
							}

						}
						String appName = json.optString("appName");
						String appLogoUrl = json.optString("appLogoUrl");
						SharedPreferences sp = this.activity
								.getSharedPreferences("zacPref", Context.MODE_PRIVATE);
						SharedPreferences.Editor e = sp.edit();
						// version here is either the server's new version or the one sent in the
						// request.
						String unZipPath = unzipFolder + "/" + version;
						e.putString("unzipFolder", unZipPath);
						e.putString("appName", appName);
						e.commit();
						saveAppInfo(appLogoUrl);

					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Opening the output first truncates appLogo.png, so a failed download or decode leaves the
	 * file empty. All exceptions are ignored.
	 */
	private void saveAppInfo(String appLogoUrl) {
		FileOutputStream fos = null;
		try {
			// Open the private file for writing
			fos = activity.openFileOutput("appLogo.png",
					Context.MODE_PRIVATE);
			URL url = new URL(appLogoUrl);
			InputStream in = url.openStream();
			Bitmap appIcon = BitmapFactory.decodeStream(in);
			in.close();
			appIcon.setDensity(Bitmap.DENSITY_NONE);
			appIcon.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (Exception ex) {

		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {

				}
			}
		}
	}

}
