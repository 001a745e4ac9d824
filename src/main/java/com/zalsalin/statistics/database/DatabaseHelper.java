/*
 * Creates the eight statistics tables on the first open of the database file, from column lists
 * kept as text. Each list leaves its parenthesis open so that onCreate can append the shared key
 * column.
 */
package com.zalsalin.statistics.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the statistics database; one instance per process, on the application context. _id is an
 * INTEGER key, so the ids that DatabaseManager binds as text still match.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "zalsalin_statistics.db";
	private static final int DB_VERSION = 1;
	/**
	 * Each entry is a table name followed by an unclosed column list. Example: the first entry
	 * becomes create table launch (session_id TEXT, date TEXT, time TEXT, _id INTEGER PRIMARY KEY
	 * AUTOINCREMENT).
	 */
	private static final String[] TABLES = {
		"launch (session_id TEXT, date TEXT, time TEXT",
		"activities (session_id TEXT, duration TEXT, actv_name TEXT",
		"terminate (session_id TEXT, duration TEXT, date TEXT, time TEXT, dntr TEXT, uptr TEXT, isover INTEGER",
		"event (session_id TEXT, acc TEXT, date TEXT, du TEXT, label TEXT, tag TEXT, time TEXT",
		"ekv (session_id TEXT, id TEXT, map_kv TEXT, du TEXT, date TEXT, time TEXT",
		"error (context TEXT, date TEXT, time TEXT",
		"location (lat TEXT, lon TEXT, gps_time TEXT",
		"feedback (user_id TEXT, user_name TEXT, type TEXT, content TEXT, qq TEXT, email TEXT, phone TEXT, other TEXT, time TEXT, date TEXT"
	};

	private static DatabaseHelper instance;

	private DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static synchronized DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			// Keeps the application context, so the singleton doesn't hold on to an activity.
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : TABLES) {
			db.execSQL("create table " + table + ", _id INTEGER PRIMARY KEY AUTOINCREMENT)");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
