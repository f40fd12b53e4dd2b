package com.zaltatia.farm.notification;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** The pending notifications, kept in SQLite until they are shown or cancelled. */
public class NotifyAdapter {
	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public NotifyAdapter(Context context) {
		// Version 1 with an empty onUpgrade: a later version change would keep the old table as
		// is.
		helper = new SQLiteOpenHelper(context, "notify.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase database) {
				database.execSQL("create table notification(_id integer primary key, _content text not null, _time integer not null)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * Must run before every other method, which all use db.
	 */
	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	/** A new item with the next free _id. */
	public NotifyItem getNewAlarm() {
		// An empty table gives 1. The id is taken only when the item is saved, so two calls
		// without a save in between get the same id.
		Cursor c = db.rawQuery("select ifnull(max(_id), 0) + 1 from notification", null);
		c.moveToFirst();
		NotifyItem item = new NotifyItem();
		item.set("_id", c.getInt(0));
		c.close();
		return item;
	}

	public void saveNotification(NotifyItem item) {
		// The same _id replaces that row, so resaving an item moves it rather than adding a second
		// one.
		db.execSQL("insert or replace into notification(_id, _content, _time) values(?, ?, ?)",
				new Object[] { item.getInt("_id"), item.getContentText(), item.getTime() });
	}

	/** Every stored item, soonest first. */
	public List<NotifyItem> getAllNotification() {
		List<NotifyItem> items = new ArrayList<NotifyItem>();
		// Ascending _time: index 0 is the next one due, which NotifyService relies on.
		Cursor c = db.rawQuery("select _id, _content, _time from notification order by _time", null);
		while (c.moveToNext()) {
			NotifyItem item = new NotifyItem();
			item.set("_id", c.getInt(0));
			item.set("_content", c.getString(1));
			item.set("_time", c.getLong(2));
			items.add(item);
		}
		c.close();
		return items;
	}

	public void deleteNotification(int id) {
		db.delete("notification", "_id = ?", new String[] { String.valueOf(id) });
	}

	public void deleteAllNotification() {
		db.delete("notification", null, null);
	}
}
