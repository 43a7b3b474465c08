/*
 * Serializes reads and writes of log and feedback rows on the database opened through DBHelper.
 * The constructor opens the writable database. closeDB closes it and clears the singleton, so the
 * next getInstance reopens it. After a close, the log methods return early, addFeedback returns -1
 * and queryLogs returns null. getFeedbacks returns an empty list because its exception is caught.
 */
package com.pridelix.phonehelper.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pridelix.phonehelper.model.Feedback;
import com.pridelix.phonehelper.statistics.LogEntity;
import com.pridelix.phonehelper.utils.Util;
import com.pridelix.phonehelper.utils.WS_Log;

import java.util.ArrayList;
import java.util.List;

public class DBManager {

	public static final String TAG = DBManager.class.getName();

	public static final int MAX_ROWS = 50;

	private static DBManager instance = null;

	private SQLiteDatabase db;
	private DBHelper helper;

	/**
	 * Public, so callers can also build extra managers; all share DBHelper's singleton.
	 */
	public DBManager(Context context) {
		helper = DBHelper.getInstance(context);
		if(db == null){
			db = helper.getWritableDatabase();
		}

	}

	public synchronized static DBManager getInstance(Context context) {
		return instance != null ? instance : (instance = new DBManager(context));
	}

	/**
	 * 新增记录
	 * 
	 * @param entity
	 */
	public synchronized void addLog(LogEntity entity) {
		if (entity == null || db == null) {
			return;
		}
		try {
			// createTime is omitted so the column default supplies it.
			db.execSQL("INSERT INTO log (title,level,tagCode,content,others) VALUES (?,?,?,?,?)", new Object[] { entity.getTitle(), entity.getLevel(),
					entity.getTagCode(), entity.getContent(), entity.getOthers() });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除日志
	 * 
	 * @param entity
	 */
	public synchronized void deleteLog(LogEntity entity) {
		if (null == entity || null == db)
			return;

		try {
			// Only _id is used; the entity's other fields do not affect the delete.
			db.delete("log", "_id = ?", new String[] { String.valueOf(entity.get_id()) });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 批量删除日志
	 * 
	 * @param entities
	 */
	public synchronized void deleteLogs(List<LogEntity> entities) {
		if (null == entities || entities.size() <= 0) {
			return;
		}

		// Each deleteLog re-enters this monitor, which Java allows, and deletes one row with no
		// enclosing transaction.
		for (LogEntity item : entities) {
			this.deleteLog(item);
		}
		return;
	}

	/**
	 * 查询日志
	 */
	public synchronized List<LogEntity> queryLogs(int rows) {
		List<LogEntity> logEntities = new ArrayList<LogEntity>();
		Cursor cursor = this.queryTheCursor(rows);
		if (null != cursor) {
			while (cursor.moveToNext()) {
				LogEntity entity = new LogEntity();
				entity.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
				entity.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				entity.setLevel(cursor.getString(cursor.getColumnIndex("level")));
				entity.setTagCode(cursor.getString(cursor.getColumnIndex("tagCode")));
				entity.setContent(cursor.getString(cursor.getColumnIndex("content")));
				entity.setOthers(cursor.getString(cursor.getColumnIndex("others")));
				entity.setCreateTime(Util.date2TimeStamp(cursor.getString(cursor.getColumnIndex("createTime"))));
				logEntities.add(entity);
			}
			cursor.close();
		} else {
			// Returns null rather than an empty list when db is closed or the query threw, so
			// callers must handle both.
			return null;
		}

		return logEntities;
	}

	/**
	 * 查询游标
	 */
	private Cursor queryTheCursor(int rows) {
		Cursor cursor = null;
		if (this.db != null) {
			try {
				// A rows value of zero or less falls back to 20, not MAX_ROWS. With no ORDER BY,
				// the rows come in SQLite's own order.
				String query = "SELECT * FROM log limit " + ((rows > 0) ? rows : 20);
				cursor = this.db.rawQuery(query, null);
			} catch (Exception e) {
				  e.printStackTrace();
			}
		}
		return cursor;
	}

	public synchronized void closeDB() {
		if (null != db) {
			db.close();
			db = null;
		}

		// Dropping the singleton makes the next getInstance construct a manager that reopens the
		// database.
		instance = null;
	}

	/**
	 * 添加一条反馈记录
	 * 
	 * @param feedback
	 * @return 返回记录在sqlite中的主键
	 */
	public synchronized long addFeedback(Feedback feedback) {
		if (feedback == null || db == null) {
			return -1;
		}
		// Keeps the duplicate lookup and the insert or update together as one unit.
		db.beginTransaction();
		Cursor c = null;
		long recordId = -1;
		try {
			// 先查询,是否已经有这条记录
			c = db.rawQuery("SELECT * FROM " + DBHelper.TBL_FEEDBACK + " WHERE timestamp = " + feedback.getTimestamp() + " and content = ?", new String[] { String.valueOf(feedback.getContent()) });
			// 有这条记录,更新状态
			if (c.moveToFirst()) {
				// A match on timestamp plus content counts as the same feedback; only its status
				// is updated and its existing _id is returned.
				recordId = c.getLong(c.getColumnIndex("_id"));
				ContentValues values = new ContentValues();
				values.put("status", feedback.getStatus());
				db.update("feedback", values, "_id=?", new String[] { String.valueOf(recordId) });
			} else {
				ContentValues values = new ContentValues();
				values.put("content", feedback.getContent());
				values.put("role", feedback.getRole());
				values.put("timestamp", feedback.getTimestamp());
				values.put("status", feedback.getStatus());
				// insert returns -1 on failure, which leaves recordId at -1.
				long rowid = db.insert("feedback", null, values);
				Log.d("tag", "rowid:" + rowid);
				//获取主键值
				if (rowid != -1) {
					c.close();
					// Inside the same transaction, and with AUTOINCREMENT, max(_id) is the row
					// just inserted.
					c = db.rawQuery("SELECT max(_id) as newId FROM " + DBHelper.TBL_FEEDBACK, null);
					if (c.moveToFirst()) {
						recordId = c.getLong(c.getColumnIndex("newId"));
					}
				}
				
			}
			c.close();
			// An exception skips this line, so endTransaction rolls the changes back.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return recordId;
	}

	/**
	 * 获取指定数据条数的反馈记录
	 */
	public synchronized List<Feedback> getFeedbacks(int rows) {
		// Newest first; a rows value of zero or less falls back to MAX_ROWS, so 0 gives LIMIT 50.
		String sql = "SELECT * FROM " + DBHelper.TBL_FEEDBACK + " ORDER BY _id desc limit " + ((rows > 0) ? rows : MAX_ROWS);

		List<Feedback> feedbacks = new ArrayList<Feedback>();
		
		WS_Log.i(TAG, "db:"+db);
		// If db is null after closeDB, rawQuery throws, the exception is caught, and the empty
		// list is returned.
		try {
			Cursor c = db.rawQuery(sql, null);
			if (c != null) {
				while (c.moveToNext()) {
					Feedback feedback = new Feedback();
					feedback.setId(c.getInt(c.getColumnIndex("_id")));
					feedback.setRole(c.getInt(c.getColumnIndex("role")));
					feedback.setContent(c.getString(c.getColumnIndex("content")));
					feedback.setTimestamp(c.getLong(c.getColumnIndex("timestamp")));
					feedback.setStatus(c.getInt(c.getColumnIndex("status")));
					feedbacks.add(feedback);
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return feedbacks;
	}
}
