/*
 * Keeps a bounded queue of statistic strings in T_STAT for upload. insert stores each string as
 * bytes with STATUS 0, get marks a batch starting at the lowest id as STATUS 1 and returns every
 * STATUS 1 row, and delete removes the STATUS 1 rows once they are sent. Readable and writable
 * handles are opened in the constructor and held until close.
 */
package com.ixmenix.utils.stat;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DbStatService {
	
	public static final String CREATE_TABLE_STAT = "CREATE TABLE IF NOT EXISTS T_STAT(_ID INTEGER PRIMARY KEY AUTOINCREMENT , CONTENT BLOB, STATUS NUMERIC)";
	public static final String DROP_TABLE_STAT = "DROP TABLE IF EXISTS T_STAT";

	private DbStatHelper mDbHelper; 
	private SQLiteDatabase writeDB = null;  
	private SQLiteDatabase readDB = null; 
	
	public DbStatService(Context _context)
	{
		mDbHelper = new DbStatHelper(_context);
		readDB = mDbHelper.getReadableDatabase();
		writeDB = mDbHelper.getWritableDatabase();
	}
	
	public void close() {
		close(readDB);
		close(writeDB);
  		mDbHelper.close();
	}

	private void close(Cursor cursor) {
		if (cursor != null)
			cursor.close();
	}

	private void close(SQLiteDatabase database) {
		if (database != null)
			database.close();
	}
	
	public long count(){
		long result = 0;
		try {
			String sql="SELECT COUNT(*) FROM T_STAT";
			Cursor cursor=writeDB.rawQuery(sql, new String[]{});
			if(cursor.moveToFirst()){
				result=cursor.getLong(0);
			}
			close(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Rows are only added while fewer than 1000 exist; at the limit the content is dropped but
	 * true is still returned, so false means only that an exception was caught.
	 */
	public boolean insert(String content){
		boolean result=false;
		try {
			if(count()<1000){
				String sql="INSERT INTO T_STAT (CONTENT, STATUS) VALUES (?, ?)";
				writeDB.execSQL(sql, new Object[]{content.getBytes(), 0});
			}
			result=true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * For example, with lowest id 7 and _size 5 the update marks ids below 12, so at most ids 7 to
	 * 11; rows marked by an earlier call and never deleted are returned as well. An empty table
	 * gives min_id 0 and an empty list.
	 */
	public List<String> get(int _size){
		List<String> result=new ArrayList<String>();
		try {
			long min_id=0;
			String sql="SELECT MIN(_ID) FROM T_STAT";
			Cursor cursor=writeDB.rawQuery(sql, new String[]{});
			if(cursor.moveToFirst()){
				min_id=cursor.getLong(0);
			}
			close(cursor);
			if(min_id>0){
				sql="UPDATE T_STAT SET STATUS = ? WHERE _ID < ?";
				writeDB.execSQL(sql, new Object[]{1, min_id+_size});
				sql="SELECT CONTENT FROM T_STAT WHERE STATUS = ?";
				cursor=readDB.rawQuery(sql, new String[]{"1"});
				if(cursor.moveToFirst()){
					result.add(new String(cursor.getBlob(0)));
					while(cursor.moveToNext()){
						result.add(new String(cursor.getBlob(0)));
					}
				}
				close(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public boolean delete(){
		boolean result=false;
		try {
			String sql="DELETE FROM T_STAT WHERE STATUS = 1";
			writeDB.execSQL(sql, new Object[]{});
			result=true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
}
