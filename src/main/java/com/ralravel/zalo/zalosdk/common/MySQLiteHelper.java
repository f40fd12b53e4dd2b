package com.ralravel.zalo.zalosdk.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK database. VersionDataSource reads "versions" by column index, so its column order is fixed.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "zalosdk.db";
	/**
	 * Raising this runs onUpgrade, which drops all three tables with their rows.
	 */
	private static final int DATABASE_VERSION = 1;

	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Both transaction tables key on appTranxID; the data sources' replace-on-conflict inserts
		// rely on that key to keep one row per id.
		database.execSQL("create table versions(_id integer primary key autoincrement, version text not null, data text, timeout text);");
		database.execSQL("create table transactions(appTranxID text primary key, zacTranxID text, UDID text, sender text, statusUrl text, retry integer, status integer, amount integer);");
		database.execSQL("create table transactions_sms(appTranxID text primary key, zacTranxID text, sender text, statusUrl text, expiredTime integer, status integer, amount integer);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Nothing is migrated: pending transactions are lost on any upgrade.
		database.execSQL("DROP TABLE IF EXISTS versions");
		database.execSQL("DROP TABLE IF EXISTS transactions");
		database.execSQL("DROP TABLE IF EXISTS transactions_sms");
		onCreate(database);
	}
}
