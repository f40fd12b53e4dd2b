package com.ralravel.zalo.zalosdk.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the "transactions_sms" table, one row per appTranxID; each method opens the database and
 * closes it before returning.
 */
public class TransactionSMSDataSource {
	private MySQLiteHelper dbHelper;

	public TransactionSMSDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void addTransactionSMS(TransactionSMS transaction) {
		try {
			ContentValues values = new ContentValues();
			values.put("appTranxID", transaction.appTranxID);
			values.put("zacTranxID", transaction.zacTranxID);
			values.put("sender", transaction.from);
			values.put("statusUrl", transaction.statusUrl);
			values.put("expiredTime", transaction.expiredTime);
			values.put("status", transaction.status);
			values.put("amount", transaction.amount);
			// Replaces any row with the same appTranxID; the replacement moves to the end of the
			// rowid order that reads use.
			dbHelper.getWritableDatabase().insertWithOnConflict("transactions_sms", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
		} finally {
			// Closed after every call; callers hold no open database.
			dbHelper.close();
		}
	}

	public List<TransactionSMS> getListTransaction() {
		List<TransactionSMS> list = new ArrayList<TransactionSMS>();
		Cursor cursor = null;
		try {
			cursor = dbHelper.getReadableDatabase().query("transactions_sms", new String[] { "appTranxID",
					"zacTranxID", "sender", "statusUrl", "expiredTime", "status", "amount" }, null, null, null,
					null, "rowid");
			while (cursor.moveToNext()) {
				TransactionSMS transaction = new TransactionSMS(cursor.getString(0), cursor.getString(1),
						cursor.getString(2), cursor.getString(3), cursor.getLong(4));
				transaction.status = cursor.getInt(5);
				transaction.amount = cursor.getLong(6);
				list.add(transaction);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbHelper.close();
		}
		return list;
	}

	/** Returns the number of rows deleted. */
	public int deleteTransaction(String appTranxID) {
		try {
			// appTranxID is the primary key, so this is 0 or 1.
			return dbHelper.getWritableDatabase().delete("transactions_sms", "appTranxID=?",
					new String[] { appTranxID });
		} finally {
			dbHelper.close();
		}
	}

	public void updateTransactionSMS(TransactionSMS transaction) {
		try {
			// Only status and amount are written; expiredTime and the other fields keep their
			// first values. An unknown id updates nothing.
			ContentValues values = new ContentValues();
			values.put("status", transaction.status);
			values.put("amount", transaction.amount);
			dbHelper.getWritableDatabase().update("transactions_sms", values, "appTranxID=?",
					new String[] { transaction.appTranxID });
		} finally {
			dbHelper.close();
		}
	}
}
