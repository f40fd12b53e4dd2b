/*
 * Keeps the tracking SDK's persisted state in three places: the default SharedPreferences for ids,
 * keys, user and login data; two small JSON files for the device id and package-name lists; and an
 * EventDataSource-backed table for events. The load methods fill in-memory holders from storage,
 * getters read those holders, and setters update the holder and write through. Events live in
 * memory, with pending write and delete queues that reach the database only when saveEvents runs.
 * loadEvents must therefore be called before any event method. JSON files are written to external
 * storage when it is mounted and are read from there first, with app-internal files as the
 * fallback.
 */
package com.ralravel.zalo.devicetrackingsdk.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ralravel.zalo.devicetrackingsdk.Constants;
import com.ralravel.zalo.devicetrackingsdk.Log;
import com.ralravel.zalo.devicetrackingsdk.event.Event;
import com.ralravel.zalo.devicetrackingsdk.event.EventDataSource;
import com.ralravel.zalo.zalosdk.common.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Storage
{
  /**
   * Keys in the default SharedPreferences; each getter below returns an empty string or 0 when its
   * key has never been written.
   */
  private final String PREF_OAUTH_CODE = "PREFERECE_ZALO_SDK_OAUTH_CODE";
  private final String PREF_OAUTH_CODE_CHANNEL = "PREFERECE_ZALO_SDK_OAUTH_CODE_CHANNEL";
  private final String PREF_ZALO_ID = "PREFERECE_ZALO_SDK_ZALO_ID";
  private final String PREF_ZALO_DISPLAY_NAME = "PREFERECE_ZALO_SDK_ZALO_DISPLAY_NAME";
  private final String PREF_ACESS_TOKEN = "PREF_ACESS_TOKEN";
  private final String PREF_SDK_ID = "PREF_SDK_ID";
  private final String PREF_PRIVATE_KEY = "PREF_PRIVATE_KEY";
  private final String PREF_GUEST_DEVICE_ID = "PREF_GUEST_DEVICE_ID";
  private final String PREF_GUEST_IS_CERT = "PREF_GUEST_IS_CERTIFICATE";
  private final String PREF_IS_PROTECTED = "PREF_IS_PROTECTED";
  private final String PREF_APP_USER = "PREF_APP_USER";
  private final String PREF_LOGIN_CHANNEL = "PREF_LOGIN_CHANNEL";
  private final String PREF_DISTRIBUTION_RESOURCE = "PREF_DISTRIBUTION_RESOURCE";
  private final String PREF_APP_UTM_SOURCE = "PREF_APP_UTM_SOURCE";
  Context context;
  private SharedPreferences localPref;
  /**
   * In-memory holders for file- and preference-backed data; they start empty and are replaced or
   * refilled by the load methods.
   */
  private DeviceIdInfo deviceIdInfo;
  private SDKIDInfo sdkIdInfo;
  private PackageNameInfo pkgNameInfo;
  /**
   * Each name is used as-is for both the file in the shared external directory and the app-private
   * internal file.
   */
  private static final String DID_FILE_NAME = "ddinfo2";
  private static final String PKGN_FILE_NAME = "pkgninfo";
  /**
   * Null until loadEvents runs; holds the events currently treated as live, including ones not yet
   * saved.
   */
  private List<Event> events;
  /**
   * Events added since the last saveEvents that still need inserting into the database.
   */
  private List<Event> pendingWriteEvents;
  /**
   * Events removed since the last saveEvents that still need deleting from the database.
   */
  private List<Event> pendingDeleteEvents;
  private EventDataSource eventDataSource;

  /**
   * Only sets up preferences, empty holders and the pending queues; nothing is read from disk
   * until the load methods are called.
   */
  public Storage(Context context)
  {
    this.context = context;
    this.localPref = PreferenceManager.getDefaultSharedPreferences(this.context);

    this.pendingWriteEvents = new ArrayList<Event>();
    this.pendingDeleteEvents = new ArrayList<Event>();

    this.deviceIdInfo = new DeviceIdInfo();
    this.sdkIdInfo = new SDKIDInfo();
    this.pkgNameInfo = new PackageNameInfo();
  }
  /**
   * Starts from a fresh holder, so a missing, empty or unparsable file leaves the device id empty
   * instead of keeping an older value; a JSON parse failure is swallowed.
   */
  public void loadDeviceId() {
    this.deviceIdInfo = new DeviceIdInfo();
    String content = readFromFile(this.context, DID_FILE_NAME);
    if (!TextUtils.isEmpty(content)) {
      try {
        JSONObject data = new JSONObject(content);
        this.deviceIdInfo.setDeviceId(data.optString("deviceId"));
        // setDeviceId writes the expiry as a quoted string such as "12345"; optLong turns that
        // back into the long 12345 and gives 0 when the key is missing.
        this.deviceIdInfo.setDeviceIdExpiredTime(data.optLong("expiredTime"));
      }
      catch (JSONException e)
      {
      }
    }
    Log.v("Loaded device info: " + this.deviceIdInfo.toString());
  }
  /**
   * Reuses the existing holder and creates one only if it is null; keys that were never written
   * load as empty strings.
   */
  public void loadSDKId() { if (this.sdkIdInfo == null) {
      this.sdkIdInfo = new SDKIDInfo();
    }
    this.sdkIdInfo.setSdkId(this.localPref.getString(PREF_SDK_ID, ""));
    this.sdkIdInfo.setPrivateKey(this.localPref.getString(PREF_PRIVATE_KEY, ""));
    Log.v("Loaded sdk info: " + this.sdkIdInfo.toString());
  }

  /**
   * Each list is stored as one comma-separated string, so "com.a,com.b" becomes a two-element
   * list; an absent or empty value leaves that list at the fresh holder's default, and the expiry
   * defaults to 0.
   */
  public void loadPackagedNames()
  {
    this.pkgNameInfo = new PackageNameInfo();
    String content = readFromFile(this.context, PKGN_FILE_NAME);
    if (!TextUtils.isEmpty(content)) {
      try {
        JSONObject data = new JSONObject(content);
        if (!TextUtils.isEmpty(data.optString("packagedNames"))) {
          String[] packagedNames = data.optString("packagedNames").split(",");
          if (packagedNames.length > 0) {
            LinkedList<String> list = new LinkedList<String>(Arrays.asList(packagedNames));
            this.pkgNameInfo.setPackagedNames(list);
          }
        }
        this.pkgNameInfo.setPackagedNamesExpiredTime(data.optLong("expiredTime"));
        if (!TextUtils.isEmpty(data.optString("installedPackagedNames"))) {
          String[] installedPackagedNames = data.optString("installedPackagedNames").split(",");
          if (installedPackagedNames.length > 0) {
            LinkedList<String> list = new LinkedList<String>(Arrays.asList(installedPackagedNames));
            this.pkgNameInfo.setInstalledPackagedNames(list);
          }
        }
      } catch (JSONException e) {
      }
    }
    Log.v("Loaded package name info: " + this.pkgNameInfo.toString());
  }

  /**
   * Must run before getEvents, addEvent, removeEvent, clearEvents or saveEvents, because it
   * creates the data source and the list they use; calling it again replaces the in-memory list
   * with what getListEvent returns and leaves the pending queues as they are.
   */
  public void loadEvents()
  {
    this.eventDataSource = new EventDataSource(this.context);
    this.events = this.eventDataSource.getListEvent();
  }

  public String getSDKId() {
    return this.sdkIdInfo.getSdkId();
  }

  public String getPrivateKey() {
    return this.sdkIdInfo.getPrivateKey();
  }

  public String getDeviceId() {
    return this.deviceIdInfo.getDeviceId();
  }

  public long getDeviceIdExpiredTime() {
    return this.deviceIdInfo.getDeviceIdExpiredTime();
  }

  /**
   * Updates the in-memory holder first, then persists the pair as a JSON object in the shape
   * loadDeviceId parses, so a later load restores both values.
   */
  public void setDeviceId(String deviceId, long expiredTime) {
    this.deviceIdInfo.setDeviceId(deviceId);
    this.deviceIdInfo.setDeviceIdExpiredTime(expiredTime);

    writeToFile(this.context, "{\"deviceId\":\"" + deviceId + "\",\"expiredTime\":\"" + expiredTime + "\"}", DID_FILE_NAME);

    Log.v("write device info: " + this.deviceIdInfo.toString());
  }

  /**
   * This setter and the others below use commit, which writes synchronously, so the value is on
   * disk when the call returns.
   */
  public void setAppUser(String appUser) {
    SharedPreferences.Editor editor = this.localPref.edit();
    editor.putString(PREF_APP_USER, appUser);
    editor.commit();
  }

  public String getAppUser() {
    return this.localPref.getString(PREF_APP_USER, "");
  }

  public void setLoginChannel(String loginChannel) {
    SharedPreferences.Editor editor = this.localPref.edit();
    editor.putString(PREF_LOGIN_CHANNEL, loginChannel);
    editor.commit();
  }

  public String getLoginChannel() {
    return this.localPref.getString(PREF_LOGIN_CHANNEL, "");
  }

  public void setDistributionSource(String distributionSource) {
    SharedPreferences.Editor editor = this.localPref.edit();
    editor.putString(PREF_DISTRIBUTION_RESOURCE, distributionSource);
    editor.commit();
  }

  public String getAppUTMSource() {
    return this.localPref.getString(PREF_APP_UTM_SOURCE, "");
  }

  public void setAppUTMSource(String appUTMSource) {
    SharedPreferences.Editor editor = this.localPref.edit();
    editor.putString(PREF_APP_UTM_SOURCE, appUTMSource);
    editor.commit();
  }

  public String getDistributionSource() {
    return this.localPref.getString(PREF_DISTRIBUTION_RESOURCE, "");
  }

  /**
   * Stores both values in one commit, then reloads them through loadSDKId so the cached holder
   * matches exactly what was written.
   */
  public void setSDKId(String sdkId, String privateKey) {
    SharedPreferences.Editor editor = this.localPref.edit();
    editor.putString(PREF_SDK_ID, sdkId);
    editor.putString(PREF_PRIVATE_KEY, privateKey);
    editor.commit();

    loadSDKId();
    Log.v("write sdkid info: " + this.sdkIdInfo.toString());
  }

  public String getGuestDeviceId() {
    return this.localPref.getString(PREF_GUEST_DEVICE_ID, "");
  }

  public void setGuestDeviceId(String guestDeviceId) {
    SharedPreferences.Editor editor = this.localPref.edit();
    editor.putString(PREF_GUEST_DEVICE_ID, guestDeviceId);
    editor.commit();
  }

  /**
   * Stored as an int and read back as 0 when never set.
   */
  public int getIsProtected() {
    return this.localPref.getInt(PREF_IS_PROTECTED, 0);
  }

  public void setIsProtected(int isProtected) {
    SharedPreferences.Editor editor = this.localPref.edit();
    editor.putInt(PREF_IS_PROTECTED, isProtected);
    editor.commit();
  }

  public int getIsGuestCertificated()
  {
    return this.localPref.getInt(PREF_GUEST_IS_CERT, 0);
  }

  public void setIsGuestCertificated(int isCert) {
    SharedPreferences.Editor editor = this.localPref.edit();
    editor.putInt(PREF_GUEST_IS_CERT, isCert);
    editor.commit();
  }

  public List<String> getPackageNames() {
    return this.pkgNameInfo.getPackagedNames();
  }

  public long getPackagedNameExpiredTime() {
    return this.pkgNameInfo.getPackagedNamesExpiredTime();
  }

  public List<String> getInstalledPackagedName() {
    return this.pkgNameInfo.getInstalledPackagedNames();
  }

  /**
   * Names must not contain commas, because loadPackagedNames splits the joined string on commas
   * when reading it back.
   */
  public void setPackagedNames(List<String> packagedNames, long packagedNamesExpiredTime, List<String> installedPackagedNames)
  {
    this.pkgNameInfo.setPackagedNames(packagedNames);
    this.pkgNameInfo.setPackagedNamesExpiredTime(packagedNamesExpiredTime);
    this.pkgNameInfo.setInstalledPackagedNames(installedPackagedNames);

    writeToFile(this.context, "{\"packagedNames\":\"" + Utils.join(packagedNames, ",") + "\",\"expiredTime\":\"" + packagedNamesExpiredTime + "\",\"installedPackagedNames\":\"" + Utils.join(installedPackagedNames, ",") + "\"}", PKGN_FILE_NAME);

    Log.v("save pkg name info: " + this.pkgNameInfo.toString());
  }

  public List<Event> getEvents() {
    return this.events;
  }

  /**
   * The event goes into the live list and the write queue; nothing touches the database until
   * saveEvents runs.
   */
  public void addEvent(Event e) {
    this.events.add(e);
    this.pendingWriteEvents.add(e);
  }

  /**
   * Dropping the event from the write queue keeps an event that was never saved from being
   * inserted later; it is still queued for deletion, which saveEvents applies before any insert.
   */
  public void removeEvent(Event e) {
    this.events.remove(e);
    this.pendingWriteEvents.remove(e);
    this.pendingDeleteEvents.add(e);
  }

  /**
   * Unlike removeEvent, this empties the database at once and discards both pending queues instead
   * of waiting for saveEvents.
   */
  public void clearEvents()
  {
    this.events.clear();
    this.pendingWriteEvents.clear();
    this.pendingDeleteEvents.clear();

    this.eventDataSource.clearAllEvents();
    Log.v("remove all events");
  }

  /**
   * Deletions run before insertions, then both queues are emptied; only the changes recorded since
   * the last save are written, not the whole live list.
   */
  public void saveEvents()
  {
    this.eventDataSource.removeAllEvents(this.pendingDeleteEvents);
    this.eventDataSource.addAllEvents(this.pendingWriteEvents);
    this.pendingWriteEvents.clear();
    this.pendingDeleteEvents.clear();
  }

  /**
   * Tries the external copy first, deleting and recreating the file so the new content replaces
   * the old; any exception there falls through to the app-private file, and a successful external
   * write returns without updating the internal copy.
   */
  private void writeToFile(Context context, String content, String filename)
  {
    try
    {
      if (isExternalStorageWritable()) {
        File file = prepareFileInExternalStore(filename, true);
        file.createNewFile();
        FileOutputStream fos = new FileOutputStream(file);
        OutputStreamWriter streamWriter = new OutputStreamWriter(fos);
        streamWriter.write(content);
        streamWriter.close();
        fos.close();
        Log.v("write file " + filename + " to external storage");
        return;
      }
    }
    catch (Exception e) {
      Log.e(e);
    }
    try {
      FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
      OutputStreamWriter streamWriter = new OutputStreamWriter(fos);
      streamWriter.write(content);
      streamWriter.close();
      fos.close();
      Log.v("write file " + filename + " to internal storage");
    } catch (Exception e) {
      Log.e(e);
      Log.v("can't write file " + filename);
    }
  }

  /**
   * Returns the external file's content when external storage is readable and the file exists,
   * otherwise the internal file's content, or null if neither can be read; lines are joined
   * without separators, which keeps the single-line JSON from writeToFile intact.
   */
  private String readFromFile(Context context, String filename)
  {
    String line = null;
    try {
      if (isExternalStorageReadable()) {
        File file = prepareFileInExternalStore(filename, false);
        if (file.exists()) {
          FileInputStream fis = new FileInputStream(file);
          InputStreamReader inputStreamReader = new InputStreamReader(fis);
          BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
          StringBuilder stringBuilder = new StringBuilder(256);
          while ((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line);
          }
          fis.close();
          Log.v("read file " + filename + " from external storage");
          return stringBuilder.toString();
        }
      }
    } catch (Exception e) {
      Log.e(e);
    }
    try {
      FileInputStream fis = context.openFileInput(filename);
      InputStreamReader inputStreamReader = new InputStreamReader(fis);
      BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
      StringBuilder stringBuilder = new StringBuilder(256);
      while ((line = bufferedReader.readLine()) != null) {
        stringBuilder.append(line);
      }
      fis.close();
      Log.v("read file " + filename + " from internal storage");
      return stringBuilder.toString();
    }
    catch (FileNotFoundException e)
    {
      Log.v(Constants.LOG_TAG, "file %s not found in internal storage", filename);
    }
    catch (Exception e) {
      Log.e(e);
    }

    Log.v("can't read file " + filename);
    return null;
  }

  /**
   * Builds a fixed path under the external storage root that does not depend on the calling app
   * and creates its parent folders; an existing file is deleted only when clearIfExists is true,
   * as writeToFile requests.
   */
  private File prepareFileInExternalStore(String fileName, boolean clearIfExists)
  {
    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.google.android.zdt.data/" + fileName;
    File file = new File(path);
    file.getParentFile().mkdirs();
    if ((clearIfExists) && (file.exists())) {
      file.delete();
    }
    return file;
  }

  public boolean isExternalStorageWritable() {
    String state = Environment.getExternalStorageState();

    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Reading also accepts a read-only mount, while writing needs a full read-write mount.
   */
  public boolean isExternalStorageReadable() {
    String state = Environment.getExternalStorageState();

    return (Environment.MEDIA_MOUNTED.equals(state)) || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
  }
  // ----- Zalo SDK
  public String getOAuthCode() {
    return this.localPref.getString(PREF_OAUTH_CODE, "");
  }
  public String getLastestLoginChannel() {
    return this.localPref.getString(PREF_OAUTH_CODE_CHANNEL, "");
  }
  /**
   * Saves the channel and the code in one commit, so getLastestLoginChannel reports the channel
   * that belongs to the latest stored code.
   */
  public void setOAuthCode(String channel, String code) {
    SharedPreferences.Editor editor = this.localPref.edit();
    editor.putString(PREF_OAUTH_CODE_CHANNEL, channel);
    editor.putString(PREF_OAUTH_CODE, code);
    editor.commit();
  }

  /**
   * Reads a separate preferences file opened privately by name instead of the default preferences
   * used elsewhere; returns an empty string when the key is absent.
   */
  public String getZMOAuthCode() {
    SharedPreferences sp = this.context.getSharedPreferences("zacPref", Context.MODE_PRIVATE);
    return sp.getString("zmoauth", "");
  }

  /**
   * Defaults to 0 when no id has been stored.
   */
  public long getZaloId() {
    return this.localPref.getLong(PREF_ZALO_ID, 0);
  }

  public void setZaloId(long zaloId) {
    SharedPreferences.Editor editor = this.localPref.edit();
    editor.putLong(PREF_ZALO_ID, zaloId);
    editor.commit();
  }

  public String getZaloDisplayName() {
    return this.localPref.getString(PREF_ZALO_DISPLAY_NAME, "");
  }

  public void setZaloDisplayName(String displayName) {
    SharedPreferences.Editor editor = this.localPref.edit();
    editor.putString(PREF_ZALO_DISPLAY_NAME, displayName);
    editor.commit();
  }
  
  public String getAccessToken() {
    return this.localPref.getString(PREF_ACESS_TOKEN, "");
  }

  public void setAccessToken(String accessToken) {
    SharedPreferences.Editor editor = this.localPref.edit();
    editor.putString(PREF_ACESS_TOKEN, accessToken);
    editor.commit();
  }
}
