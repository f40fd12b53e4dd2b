package com.ralravel.zalo.devicetrackingsdk.event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The events table, oldest row first. A row is matched for removal by its time and action only
 * (EventTracker adds "act" and "ts" to an event's params when it dispatches them), and only the
 * oldest matching row goes.
 */
public class EventDataSource
{
  private EventSQLiteHelper dbHelper;

  public EventDataSource(Context context)
  {
    this.dbHelper = new EventSQLiteHelper(context);
  }

  public List<Event> getListEvent() {
    List<Event> events = new ArrayList<Event>();
    SQLiteDatabase db = this.dbHelper.getReadableDatabase();
    Cursor cursor = db.query("events", new String[] { "time", "action", "data" }, null, null, null, null, "rowid");
    while (cursor.moveToNext()) {
      JSONObject params;
      try {
        // A row whose data is not valid JSON still yields an event, with empty params.
        params = new JSONObject(cursor.getString(2));
      } catch (JSONException e) {
        params = new JSONObject();
      }
      events.add(new Event(cursor.getString(1), cursor.getLong(0), params));
    }
    cursor.close();
    return events;
  }

  public void addAllEvents(List<Event> events) {
    // A failed insert returns -1 and is skipped; the remaining events are still added.
    SQLiteDatabase db = this.dbHelper.getWritableDatabase();
    for (Event e : events) {
      ContentValues values = new ContentValues();
      values.put("time", e.getTimestamp());
      values.put("action", e.getAction());
      // Null params are stored as the text "null", which is not a JSON object, so they read back
      // as empty params.
      values.put("data", String.valueOf(e.getParams()));
      db.insert("events", null, values);
    }
  }

  public void removeAllEvents(List<Event> events) {
    SQLiteDatabase db = this.dbHelper.getWritableDatabase();
    for (Event e : events) {
      // Each entry removes at most one row, so a list holding the same event twice removes two
      // matching rows.
      db.execSQL("delete from events where rowid = (select rowid from events where time = ? and action = ? order by rowid limit 1)",
          new Object[] { e.getTimestamp(), e.getAction() });
    }
  }

  public void clearAllEvents() {
    // Deletes every row; the table stays.
    this.dbHelper.getWritableDatabase().delete("events", null, null);
  }
}
