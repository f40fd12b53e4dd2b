/*
 * Caches resource data keyed by version string in a "versions" SQLite table reached through
 * MySQLiteHelper. Each public method opens the database itself, does one operation and closes the
 * helper in finally, so callers do not pair open and close. Exceptions are printed and turned into
 * default return values. The newest row, the one with the highest _id, supplies both the stored
 * timeout and the last version.
 */
package com.ralravel.zalo.zalosdk.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionDataSource{
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	
	/**
	 * getResourceVersion reads positions 1 and 2 of this projection as version and data.
	 */
	private String[] allColumns = { "_id",
			"version", "data"};

	public VersionDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Returns true only after a new row is inserted. It returns false if the version already
	 * exists, if the insert returns -1, or if an exception occurs. The new row's timeout is the
	 * current time in milliseconds stored as a string.
	 */
	public boolean addResourceVersion(String tempVersion, String data){
		boolean res = false;
		JSONObject localVersion = getResourceVersion(tempVersion);
		try{
			open();
			if (localVersion != null){
				return res;
			}
			ContentValues values = new ContentValues();
			values.put("version", tempVersion);
			values.put("data", data);
			values.put("timeout",
					String.valueOf(System.currentTimeMillis()));
			long insertId = database.insert("versions", null,
					values);
			if (insertId == -1) {
				return res;
			}
		}catch(Exception ex){
			ex.printStackTrace();
			return res;
		}finally{
			close();
		}
		res = true;
		return res;
	}
	
	public void deleteResourceVersion(){
		try{
			open();
			database.delete("versions", null, null);
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			close();
		}
	}
	
	/**
	 * Sets the timeout string on every row whose version matches.
	 */
	public void updateVersionTimeOut(String version, String time) {
		try{
			open();
			String strFilter = "version=?";
		    ContentValues args = new ContentValues();
		    args.put("timeout", time);
		    database.update("versions", args, strFilter, new String[] { version });
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			close();
		}
	}
	
	public JSONObject getResourceVersion(String tempVersion) {
		Cursor cursor = null;
		JSONObject localVersion = null;
		try{
			open();
			cursor = database.query("versions",
					allColumns, "version=?",
					new String[] { tempVersion }, null, null, null);
			if (cursor == null) {
				return null;
			}
			// Only the first matching row is used; with no match the result stays null.
			if (cursor.moveToFirst()) {
				try {
					localVersion = new JSONObject();
					localVersion.put("version", cursor.getString(1));
					localVersion.put("data", cursor.getString(2));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
			close();
		}
		return localVersion;
	}
	
	public long getVersionTimeOut() {
		long timeOut = 0;
		String sql = "SELECT * FROM versions"
				+ " ORDER BY _id DESC" + " LIMIT " + 1;
		Cursor cursor = null;
		try {
			open();
			cursor = database.rawQuery(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				// Index 3 of a SELECT * row is read as the timeout, so this depends on the table's
				// column order.
				String strTimeOut = cursor.getString(3);
				if (strTimeOut == null || strTimeOut.equals("")) {
					return 0;
				}
				timeOut = Long.parseLong(strTimeOut);
			}
		} catch (Exception ex) {
			// Any failure, including a non-numeric timeout, yields 10000 rather than 0.
			return 10000L;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			close();
		}
		return timeOut;
	}
	
	public String getLastVersion(){
		// Default returned when there is no row, the stored version is null or at most four
		// characters long, or parsing fails.
		String tempVersion = "2.0.0.";
		String sql = "SELECT * FROM versions"
		+ " ORDER BY _id DESC" + " LIMIT " + 1;
		Cursor cursor = null;
		try{
			open();
			cursor = database.rawQuery(sql, null);
			if (cursor == null || !cursor.moveToFirst()) {
				return tempVersion;
			}
			String cursorVersion = cursor.getString(1);
			if(cursorVersion == null || cursorVersion.length() <= 4){
				return tempVersion;
			}
			int majorVer = 0;
			int minorVer = 0;
			// Examples: "1.2.5" gives major 1 and minor 2, so the default is kept; "1.3.0" and
			// "3.1.0" are returned as stored. A non-numeric token throws and falls back to the
			// default.
			String tokens[] = cursorVersion.split("\\.");
			if(tokens.length > 0){
				majorVer = Integer.parseInt(tokens[0]);
			}
			if(tokens.length > 1){
				minorVer = Integer.parseInt(tokens[1]);
			}
			// Only stored versions 1.3 and newer are used
			if(majorVer >= 1){
				if(majorVer == 1){
					if(minorVer >= 3){
						tempVersion = cursorVersion;
					}
				}else{
					tempVersion = cursorVersion;
				}
			}
		}catch(Exception ex){
			return tempVersion;
		}finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
			close();
		}
		return tempVersion;
	}
}
