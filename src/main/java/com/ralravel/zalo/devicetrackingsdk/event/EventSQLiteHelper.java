/*
 * Creates and versions the SQLite database session.db, which holds one events table with non-null
 * time, action and data columns. The public table and column constants let other code query the
 * same schema, and onCreate runs only when the database does not exist yet.
 */
package com.ralravel.zalo.devicetrackingsdk.event;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventSQLiteHelper extends SQLiteOpenHelper
{
  public static final String TABLE_EVENT = "events";
  public static final String COLUMN_TIME = "time";
  public static final String COLUMN_ACTION = "action";
  public static final String COLUMN_DATA = "data";
  private static final String DATABASE_NAME = "session.db";
  private static final int DATABASE_VERSION = 1;
  private static final String DATABASE_CREATE = "create table events(time integer not null, action text not null, data text not null);";

  public EventSQLiteHelper(Context context)
  {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  public void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
  }

  /**
   * Any version change drops the events table with all its rows and rebuilds it empty, so raising
   * DATABASE_VERSION discards every stored event.
   */
  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    database.execSQL("DROP TABLE IF EXISTS events");
    onCreate(database);
  }
}
