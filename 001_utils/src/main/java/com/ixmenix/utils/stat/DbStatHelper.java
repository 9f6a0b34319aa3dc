/*
 * Opens the SQLite database that holds the queued statistics table, creating T_STAT with the
 * schema from DbStatService on first use.
 */
package com.ixmenix.utils.stat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbStatHelper extends SQLiteOpenHelper{
	
	public static final int DB_STAT_VERSION = 1;
	public static final String DB_STAT_NAME = "zhima_user_db_stat";
	
	protected DbStatHelper(Context _context) {
		super(_context, DB_STAT_NAME, null, DB_STAT_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase _db) {
		_db.execSQL(DbStatService.CREATE_TABLE_STAT);
	}

	@Override
	public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
		// An upgrade drops the table and every queued row before recreating it empty.
		_db.execSQL(DbStatService.DROP_TABLE_STAT);
		onCreate(_db);
	}

}
