/*
 * Defines the SQLite file, the names of its two tables and their columns for
 * CourseResDBController, at schema version 2. onCreate builds both tables with the bid column, and
 * onUpgrade adds bid to a course table created at version 1.
 */
package com.zalrerex.cloudlivepublish.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	public static final String LIVEINFO_TABLE_NAME = "liveInfo";
	public static final String COURSEINFO_TABLE_NAME = "courseInfo";

	public DBHelper(Context context) {
		// Raising this version number makes SQLiteOpenHelper call onUpgrade on an existing
		// database.
		super(context, "uploadInfo.db", null, 2);
	}

	// 建表
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Sizes and endTime live in varchar columns, so SQLite stores them as text; readers use
		// getLong, which converts them back to numbers.
		db.execSQL("CREATE TABLE IF NOT EXISTS liveInfo" +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "courseId varchar(20)," +
                "liveId varchar(20)," +
                "state INTEGER," +
                "totalSize varchar(20)," +
                " finishSize varchar(20)," +
                "filePath TEXT," +
                "host TEXT," +
                "port INTEGER," +
                "api TEXT," +
                "codes TEXT)");

		db.execSQL("CREATE TABLE IF NOT EXISTS courseInfo" +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "courseId varchar(20)," +
                "title varchar(20)," +
                "totalSize varchar(20)," +
                "finishSize varchar(20)," +
                "endTime varchar(20)," +
				"state INTEGER," +
				"bid INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only oldVersion 1 has a step; there is no break, so any later cases added below would
		// also run, in order.
		switch (oldVersion) {
			case 1:
				db.execSQL("alter table " + COURSEINFO_TABLE_NAME + " add column bid integer");
		}
	}
}
