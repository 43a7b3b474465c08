/*
 * Lazily created singleton SQLiteOpenHelper for the phonehelper.db database. onCreate builds the
 * log and feedback tables for a fresh install. onUpgrade brings a version-1 feedback table up to
 * the current schema.
 */
package com.pridelix.phonehelper.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pridelix.phonehelper.utils.WS_Log;

public class DBHelper extends SQLiteOpenHelper {

	public static DBHelper instance = null;

	public static final String TBL_LOG = "log";
	public static final String TBL_FEEDBACK = "feedback";

	private static final String DATABASE_NAME = "phonehelper.db";

	// 数据库版本,升级就在这边加
	private static final int DATABASE_VERSION = 2;

	/**
	 * Synchronized so concurrent first calls create one helper; the context passed on later calls
	 * is ignored.
	 */
	public synchronized static DBHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DBHelper(context);
		}
		return instance;
	}

	private DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// createTime defaults to local time, so inserts can leave it out.
		String sql = "CREATE TABLE IF NOT EXISTS " + TBL_LOG + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, title VARCHAR, " + "level VARCHAR(10), tagCode VARCHAR,content VARCHAR,"
				+ "others VARCHAR,createTime TimeStamp NOT NULL DEFAULT (datetime('now','localtime')))";
		db.execSQL(sql);

		sql = "CREATE TABLE IF NOT EXISTS " + TBL_FEEDBACK + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,content VARCHAR,role TINYINT,"
				+ "timestamp UNSIGNED INTEGER,status TINYINT DEFAULT 0)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		WS_Log.i("onUpgrade", "newVersion:"+newVersion + ",oldVersion:"+oldVersion);
		
		// Runs for any upgrade regardless of oldVersion. It adds the status column that onCreate
		// already includes, so upgraded and fresh feedback tables match.
		String sql = "ALTER table " + TBL_FEEDBACK + " ADD COLUMN status TINYINT DEFAULT 0";
		db.execSQL(sql);
	}

}
