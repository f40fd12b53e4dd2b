package com.ralravel.zalo.zalosdk.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the "transactions" table, one row per appTranxID; each method opens the database and
 * closes it before returning.
 */
public class TransactionDataSource {
	private MySQLiteHelper dbHelper;

	public TransactionDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void addTransaction(Transaction transaction) {
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("appTranxID", transaction.appTranxID);
			values.put("zacTranxID", transaction.zacTranxID);
			values.put("UDID", transaction.UDID);
			values.put("sender", transaction.from);
			values.put("statusUrl", transaction.statusUrl);
			values.put("retry", transaction.retry);
			values.put("status", transaction.status);
			values.put("amount", transaction.amount);
			// Adding an appTranxID already stored overwrites that row, so no id is stored twice.
			database.insertWithOnConflict("transactions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} finally {
			// Closed after every call, so the next call reopens the database.
			dbHelper.close();
		}
	}

	public List<Transaction> getListTransaction() {
		List<Transaction> list = new ArrayList<Transaction>();
		Cursor cursor = null;
		try {
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			cursor = database.query("transactions", new String[] { "appTranxID", "zacTranxID", "UDID",
					"sender", "statusUrl", "retry", "status", "amount" }, null, null, null, null, "rowid");
			while (cursor.moveToNext()) {
				// Column indexes follow the projection above, not the table's column order.
				Transaction transaction = new Transaction(cursor.getString(0), cursor.getString(1),
						cursor.getString(2), cursor.getString(3), cursor.getString(4));
				transaction.retry = cursor.getInt(5);
				transaction.status = cursor.getInt(6);
				transaction.amount = cursor.getLong(7);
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

	public int deleteTransaction(String appTranxID) {
		try {
			// Returns the rows deleted: 0 for an unknown id, and at most 1, since appTranxID is
			// the primary key.
			return dbHelper.getWritableDatabase().delete("transactions", "appTranxID=?", new String[] { appTranxID });
		} finally {
			dbHelper.close();
		}
	}

	public void updateTransaction(Transaction transaction) {
		try {
			// Only retry, status and amount are written; ids, UDID, sender and statusUrl keep the
			// values first added. An unknown appTranxID updates nothing.
			ContentValues values = new ContentValues();
			values.put("retry", transaction.retry);
			values.put("status", transaction.status);
			values.put("amount", transaction.amount);
			dbHelper.getWritableDatabase().update("transactions", values, "appTranxID=?",
					new String[] { transaction.appTranxID });
		} finally {
			dbHelper.close();
		}
	}
}
