/*
 * Stores and reads analytics records in a local SQLite database: launches, activity durations,
 * session terminations, events, key-value events, errors, locations and feedback. One shared
 * instance from getInstance holds a writable and a readable handle opened through DatabaseHelper.
 * Add methods insert through the writable handle and get methods read through the readable one,
 * most of them in capped batches. Delete methods either clear a whole table or, through
 * deleteTableItem, remove only the rows whose _id values were read. Terminate rows use an isover
 * column that getTerminate and getNotOverTerminate filter on, and overStateTerminate2Db sets it to
 * 1. Each data method catches its own exceptions and reports them, so callers get an empty result
 * or no change instead of an exception.
 */
package com.zalsalin.statistics.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalsalin.common.AppLogger;
import com.zalsalin.statistics.dao.SettingUtility;
import com.zalsalin.statistics.database.table.ActivitiesTable;
import com.zalsalin.statistics.database.table.EkvTable;
import com.zalsalin.statistics.database.table.ErrorTable;
import com.zalsalin.statistics.database.table.EventTable;
import com.zalsalin.statistics.database.table.FeedbackTable;
import com.zalsalin.statistics.database.table.LaunchTable;
import com.zalsalin.statistics.database.table.LocationTable;
import com.zalsalin.statistics.database.table.TerminateTable;

import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseManager {

	/**
	 * Volatile so that a thread passing the unlocked null check in getInstance sees a fully built
	 * instance.
	 */
	private static volatile DatabaseManager singleton = null;
	/**
	 * Writable handle used by every insert, update and delete; it stays null if opening failed in
	 * getInstance, and then each write throws inside its own try and is only logged.
	 */
	private SQLiteDatabase wsd = null;
	/**
	 * Readable handle used by every query; null under the same failure, in which case each get
	 * method returns an empty collection.
	 */
	private SQLiteDatabase rsd = null;

	private DatabaseManager() {

	}

	/**
	 * Double-checked locking: only the first call builds the instance and uses its context, and
	 * later calls ignore the argument and return the cached object.
	 */
	public static DatabaseManager getInstance(Context context) {
		if (singleton == null) {
			synchronized (DatabaseManager.class) {
				if (singleton == null) {
					DatabaseHelper dh = DatabaseHelper.getInstance(context);
					SQLiteDatabase wsd = null;
					SQLiteDatabase rsd = null;
					// If getWritableDatabase throws, both handles stay null; if only
					// getReadableDatabase throws, wsd is set and rsd is null. The instance is
					// cached either way, so a failed open is never retried.
					try {
						wsd = dh.getWritableDatabase();
						rsd = dh.getReadableDatabase();
					} catch (Exception e) {
						AppLogger.e(e.getMessage());
					}
					// Published only once its handles are set, so the unlocked check above never
					// sees an instance without them.
					DatabaseManager manager = new DatabaseManager();
					manager.wsd = wsd;
					manager.rsd = rsd;
					singleton = manager;
				}
			}
		}
		return singleton;
	}

	/**
	 * Inserts one launch row; _id is left out so SQLite assigns it, and "_id" is passed only as
	 * the column SQLiteDatabase uses when the values are empty.
	 */
	public void addLaunch(LaunchTable launch) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("session_id", launch.getSession_id());
			cv.put("date", launch.getDate());
			cv.put("time", launch.getTime());
			this.wsd.insert("launch", "_id", cv);
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
	}

	/**
	 * Removes every launch row, including rows added after the last getLaunch read, whereas
	 * deleteTableItem removes only the ids it is given.
	 */
	public void deleteLaunch() {
		try {
			String sql = "delete from launch";
			this.wsd.execSQL(sql);
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
	}

	public ArrayList<LaunchTable> getLaunch() {
		ArrayList<LaunchTable> launchs = new ArrayList<LaunchTable>();
		try {
			// Offset 0 and at most 100 rows; with no order by, which 100 come back is left to
			// SQLite.
			String sql = "select * from launch limit 0 , 100";
			Cursor c = this.rsd.rawQuery(sql, null);
			while (c.moveToNext()) {
				String _id = c.getString(c.getColumnIndex("_id"));
				String session_id = c
						.getString(c.getColumnIndex("session_id"));
				String date = c.getString(c.getColumnIndex("date"));
				String time = c.getString(c.getColumnIndex("time"));
				LaunchTable table = new LaunchTable();
				table.set_id(_id);
				table.setDate(date);
				table.setSession_id(session_id);
				table.setTime(time);
				launchs.add(table);
			}
			c.close();
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
		return launchs;
	}

	public void addActivities(ActivitiesTable actv) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("session_id", actv.getSession_id());
			cv.put("duration", actv.getDuration());
			cv.put("actv_name", actv.getActv_name());
			this.wsd.insert("activities", "_id", cv);
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
	}

	public void deleteActivities() {
		try {
			String sql = "delete from activities";
			this.wsd.execSQL(sql);
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
	}

	/**
	 * The outer query yields one row per distinct session_id, and a second query per session loads
	 * all of that session's rows with no cap. Example: rows (A,x), (A,y), (B,z) give {A:[x,y],
	 * B:[z]}.
	 */
	public HashMap<String, ArrayList<ActivitiesTable>> getActivities() {
		HashMap<String, ArrayList<ActivitiesTable>> actvMap = new HashMap<String, ArrayList<ActivitiesTable>>();

		try {
			String _sql = "select * from activities group by session_id";
			Cursor _c = this.rsd.rawQuery(_sql, null);
			while (_c.moveToNext()) {
				String session_id2 = _c.getString(_c
						.getColumnIndex("session_id"));

				// The list is put in the map before it is filled, so if a later step throws, the
				// loop ends and the partly filled map is still returned.
				ArrayList<ActivitiesTable> list = new ArrayList<ActivitiesTable>();
				actvMap.put(session_id2, list);
				String sql = "select * from activities where session_id = ?";
				Cursor c = this.rsd.rawQuery(sql,
						new String[] { String.valueOf(session_id2) });
				while (c.moveToNext()) {
					String _id = c.getString(c.getColumnIndex("_id"));
					String actvName = c
							.getString(c.getColumnIndex("actv_name"));
					String duration = c
							.getString(c.getColumnIndex("duration"));

					ActivitiesTable actv = new ActivitiesTable();
					actv.set_id(_id);
					actv.setSession_id(session_id2);
					actv.setActv_name(actvName);
					actv.setDuration(duration);
					list.add(actv);
				}
				c.close();
			}
			_c.close();

		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
		return actvMap;
	}

	/**
	 * isover is stored as given; getTerminate later returns only rows where it is not 0, and
	 * getNotOverTerminate only rows where it is not 1.
	 */
	public void addTerminate(TerminateTable terminate) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("session_id", terminate.getSession_id());
			cv.put("duration", terminate.getDuration());
			cv.put("date", terminate.getDate());
			cv.put("time", terminate.getTime());
			cv.put("dntr", terminate.getDntr());
			cv.put("uptr", terminate.getUptr());
			cv.put("isover", terminate.getIsover());

			this.wsd.insert("terminate", "_id", cv);
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
	}

	public void deleteTerminate() {
		try {
			String sql = "delete from terminate";
			this.wsd.execSQL(sql);
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
	}

	/**
	 * Marks every row in the list as finished (isover = 1) by matching its _id and rewrites
	 * session, duration, date and time from the object. Only the last element also receives fresh
	 * traffic counters: index 0 of getUidRTxBytes goes to dntr and index 1 to uptr, both on the
	 * object and in the row. Example: for three rows, rows 0 and 1 keep their stored dntr and
	 * uptr, and row 2 gets new ones. Each row has its own try, so one failure does not stop the
	 * rest.
	 */
	public void overStateTerminate2Db(ArrayList<TerminateTable> ts, Context ctx) {
		if (ts == null || ts.size() == 0) {
			return;
		}
		for (int i = 0; i < ts.size(); i++) {
			TerminateTable terminate = ts.get(i);
			try {
				ContentValues cv = new ContentValues();

				if (i == ts.size() - 1) {
					long[] rtx = SettingUtility.getUidRTxBytes(ctx);
					terminate.setDntr(rtx[0] + "");
					terminate.setUptr(rtx[1] + "");

					cv.put("dntr", terminate.getDntr());
					cv.put("uptr", terminate.getUptr());
				}
				// Writing _id with the same value used in the where clause leaves the key
				// unchanged.
				cv.put("_id", terminate.get_id());
				cv.put("session_id", terminate.getSession_id());
				cv.put("duration", terminate.getDuration());
				cv.put("date", terminate.getDate());
				cv.put("time", terminate.getTime());
				cv.put("isover", 1);
				this.wsd.update("terminate", cv, " _id = ? ",
						new String[] { terminate.get_id() });
			} catch (Exception e) {
				AppLogger.e(e.getMessage());
			}
		}
	}

	/**
	 * Partial update keyed by session_id rather than _id, so every terminate row of that session
	 * gets the same changes. A field is written only when it is non-empty and not "0" (and, for
	 * the counters, not "-1"); an isover of 0 is also never written, so these values cannot
	 * overwrite stored data. If every field is skipped, the values are empty,
	 * SQLiteDatabase.update rejects them with an IllegalArgumentException, and the catch logs it.
	 */
	public void updataTerminate(TerminateTable terminate) {
		try {
			ContentValues cv = new ContentValues();
			String du = terminate.getDuration();
			if (!TextUtils.isEmpty(du) && !"0".equals(du)) {
				cv.put("duration", du);
			}

			String date = terminate.getDate();
			if (!TextUtils.isEmpty(date) && !"0".equals(date)) {
				cv.put("date", date);
			}

			String time = terminate.getTime();
			if (!TextUtils.isEmpty(time) && !"0".equals(time)) {
				cv.put("time", time);
			}
			String dntr = terminate.getDntr();

			if (!TextUtils.isEmpty(dntr) && !"0".equals(dntr)
					&& !"-1".equals(dntr)) {
				cv.put("dntr", dntr);
			}

			String uptr = terminate.getUptr();
			if (!TextUtils.isEmpty(uptr) && !"0".equals(uptr)
					&& !"-1".equals(uptr)) {
				cv.put("uptr", uptr);
			}

			if (terminate.getIsover() != 0) {
				cv.put("isover", terminate.getIsover());
			}
			this.wsd.update("terminate", cv, "session_id = ? ",
					new String[] { terminate.getSession_id() });
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
	}

	/**
	 * Reads the whole terminate table with no limit and filters in Java, so any isover other than
	 * 1 counts as not finished, 0 included. isover itself is not copied into the returned objects.
	 */
	public ArrayList<TerminateTable> getNotOverTerminate() {
		ArrayList<TerminateTable> terminates = new ArrayList<TerminateTable>();
		try {
			String sql = "select * from terminate";
			Cursor c = this.rsd.rawQuery(sql, null);
			while (c.moveToNext()) {
				int isover = c.getInt(c.getColumnIndex("isover"));
				if (isover != 1) {
					String _id = c.getString(c.getColumnIndex("_id"));
					String session_id = c.getString(c
							.getColumnIndex("session_id"));
					String duration = c.getString(c
							.getColumnIndex("duration"));

					String date = c.getString(c.getColumnIndex("date"));
					String time = c.getString(c.getColumnIndex("time"));
					String dntr = c.getString(c.getColumnIndex("dntr"));
					String uptr = c.getString(c.getColumnIndex("uptr"));

					try {
						// Logs the isover of each matching row at error level.
						AppLogger.e(" get terminate isover =" + isover);
					} catch (Exception e) {
						AppLogger.e(" get terminate isover Exception =");
					}

					TerminateTable table = new TerminateTable();
					table.set_id(_id);
					table.setDate(date);
					table.setSession_id(session_id);
					table.setTime(time);
					table.setDuration(duration);
					table.setDntr(dntr);
					table.setUptr(uptr);

					terminates.add(table);
				}
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return terminates;
	}

	/**
	 * The 100-row limit is applied before the isover filter. If the first 100 rows all have isover
	 * 0, the result is empty even when qualifying rows exist further on.
	 */
	public ArrayList<TerminateTable> getTerminate() {
		ArrayList<TerminateTable> terminates = new ArrayList<TerminateTable>();
		try {
			String sql = "select * from terminate limit 0 , 100";
			Cursor c = this.rsd.rawQuery(sql, null);
			while (c.moveToNext()) {
				int isover = c.getInt(c.getColumnIndex("isover"));
				if (isover != 0) {
					String _id = c.getString(c.getColumnIndex("_id"));
					String session_id = c.getString(c
							.getColumnIndex("session_id"));
					String duration = c.getString(c
							.getColumnIndex("duration"));

					String date = c.getString(c.getColumnIndex("date"));
					String time = c.getString(c.getColumnIndex("time"));
					String dntr = c.getString(c.getColumnIndex("dntr"));
					String uptr = c.getString(c.getColumnIndex("uptr"));

					TerminateTable table = new TerminateTable();
					table.set_id(_id);
					table.setDate(date);
					table.setSession_id(session_id);
					table.setTime(time);
					table.setDuration(duration);
					table.setDntr(dntr);
					table.setUptr(uptr);

					terminates.add(table);
				}
			}
			c.close();
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
		return terminates;
	}

	/**
	 * The event duration is stored in the column named "du", which getEvent reads back into setDu.
	 */
	public void addEvent(EventTable event) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("session_id", event.getSession_id());
			cv.put("acc", event.getAcc());
			cv.put("date", event.getDate());
			cv.put("du", event.getDu());

			cv.put("label", event.getLabel());
			cv.put("tag", event.getTag());
			cv.put("time", event.getTime());

			this.wsd.insert("event", "_id", cv);
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
	}

	public void deleteEvent() {
		try {
			String sql = "delete from event";
			this.wsd.execSQL(sql);
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
	}

	public ArrayList<EventTable> getEvent() {
		ArrayList<EventTable> events = new ArrayList<EventTable>();
		try {
			// Capped at 200 rows, twice the cap used for launches and locations.
			String sql = "select * from event limit 0 , 200";
			Cursor c = this.rsd.rawQuery(sql, null);
			while (c.moveToNext()) {
				String _id = c.getString(c.getColumnIndex("_id"));
				String session_id = c.getString(c.getColumnIndex("session_id"));
				String acc = c.getString(c.getColumnIndex("acc"));
				String date = c.getString(c.getColumnIndex("date"));
				String time = c.getString(c.getColumnIndex("time"));

				String label = c.getString(c.getColumnIndex("label"));
				String tag = c.getString(c.getColumnIndex("tag"));
				String duration = c.getString(c.getColumnIndex("du"));

				EventTable table = new EventTable();
				table.set_id(_id);
				table.setDate(date);
				table.setSession_id(session_id);
				table.setTime(time);
				table.setAcc(acc);
				table.setDu(duration);
				table.setLabel(label);
				table.setTag(tag);

				events.add(table);
			}
			c.close();
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
		return events;
	}

	public void addEkv(EkvTable ekv) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("session_id", ekv.getSession_id());
			cv.put("id", ekv.getId());
			cv.put("map_kv", ekv.getMap_kv());
			cv.put("du", ekv.getDu());

			cv.put("date", ekv.getDate());
			cv.put("time", ekv.getTime());

			this.wsd.insert("ekv", "_id", cv);
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
	}

	public void deleteEkv() {
		try {
			String sql = "delete from ekv";
			this.wsd.execSQL(sql);
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
	}

	/**
	 * Groups by session the same way as getActivities but copies only _id, session_id, id and
	 * map_kv. du, date and time are left unset on the returned objects, unlike getEkv.
	 */
	public HashMap<String, ArrayList<EkvTable>> getEkvOld() {
		HashMap<String, ArrayList<EkvTable>> ekvMap = new HashMap<String, ArrayList<EkvTable>>();

		try {
			String _sql = "select * from ekv group by session_id";
			Cursor _c = this.rsd.rawQuery(_sql, null);
			while (_c.moveToNext()) {
				String session_id2 = _c.getString(_c
						.getColumnIndex("session_id"));

				ArrayList<EkvTable> list = new ArrayList<EkvTable>();
				ekvMap.put(session_id2, list);
				String sql = "select * from ekv where session_id = ?";
				Cursor c = this.rsd.rawQuery(sql,
						new String[] { String.valueOf(session_id2) });
				while (c.moveToNext()) {

					String _id = c.getString(c.getColumnIndex("_id"));
					String id = c.getString(c.getColumnIndex("id"));
					String mkv = c.getString(c.getColumnIndex("map_kv"));

					EkvTable ekv = new EkvTable();
					ekv.set_id(_id);
					ekv.setSession_id(session_id2);
					ekv.setId(id);
					ekv.setMap_kv(mkv);
					list.add(ekv);
				}
				c.close();
			}
			_c.close();

		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
		return ekvMap;
	}

	/**
	 * Flat list of at most 200 ekv rows with every stored column copied, for callers that do not
	 * need grouping by session.
	 */
	public ArrayList<EkvTable> getEkv() {
		ArrayList<EkvTable> list = new ArrayList<EkvTable>();
		try {
			String sql = "select * from ekv limit 0 , 200";
			Cursor c = this.rsd.rawQuery(sql, null);
			while (c.moveToNext()) {
				String _id = c.getString(c.getColumnIndex("_id"));
				String id = c.getString(c.getColumnIndex("id"));
				String du = c.getString(c.getColumnIndex("du"));
				String mkv = c.getString(c.getColumnIndex("map_kv"));
				String session_id = c.getString(c
						.getColumnIndex("session_id"));
				String date = c.getString(c
						.getColumnIndex("date"));
				String time = c.getString(c
						.getColumnIndex("time"));
				EkvTable ekv = new EkvTable();
				ekv.set_id(_id);
				ekv.setSession_id(session_id);
				ekv.setId(id);
				ekv.setMap_kv(mkv);
				ekv.setDu(du);
				ekv.setDate(date);
				ekv.setTime(time);
				list.add(ekv);
			}
			c.close();

		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
		return list;
	}

	/**
	 * The error text is stored in the column named "context".
	 */
	public void addError(ErrorTable error) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("context", error.getContext());
			cv.put("date", error.getDate());
			cv.put("time", error.getTime());
			this.wsd.insert("error", "_id", cv);
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
	}

	public void deleteError() {
		try {
			String sql = "delete from error";
			this.wsd.execSQL(sql);
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
	}

	public ArrayList<ErrorTable> getError() {
		ArrayList<ErrorTable> errors = new ArrayList<ErrorTable>();
		try {
			// Capped at 50 rows, the smallest batch of any reader here.
			String sql = "select * from error limit 0 , 50";
			Cursor c = this.rsd.rawQuery(sql, null);
			while (c.moveToNext()) {
				String _id = c.getString(c.getColumnIndex("_id"));
				String context = c.getString(c.getColumnIndex("context"));
				String date = c.getString(c.getColumnIndex("date"));
				String time = c.getString(c.getColumnIndex("time"));
				ErrorTable table = new ErrorTable();
				table.set_id(_id);
				table.setContext(context);
				table.setDate(date);
				table.setTime(time);
				errors.add(table);
			}
			c.close();
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
		return errors;
	}

	/**
	 * The location row carries no session_id, unlike launch, activity, terminate, event and ekv
	 * rows.
	 */
	public void addLocation(LocationTable loaction) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("lat", loaction.getLat());
			cv.put("lon", loaction.getLon());
			cv.put("gps_time", loaction.getGps_time());
			this.wsd.insert("location", "_id", cv);
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
	}

	public void deleteLoaction() {
		try {
			String sql = "delete from location";
			this.wsd.execSQL(sql);
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
	}

	/**
	 * At most 100 location rows; there is no order by, so the batch is whichever rows SQLite
	 * returns first.
	 */
	public ArrayList<LocationTable> getLoaction() {
		ArrayList<LocationTable> locations = new ArrayList<LocationTable>();
		try {
			String sql = "select * from location limit 0 , 100";
			Cursor c = this.rsd.rawQuery(sql, null);
			while (c.moveToNext()) {
				String _id = c.getString(c.getColumnIndex("_id"));
				String lat = c.getString(c.getColumnIndex("lat"));
				String lon = c.getString(c.getColumnIndex("lon"));
				String gpsTime = c.getString(c.getColumnIndex("gps_time"));

				LocationTable table = new LocationTable();
				table.set_id(_id);
				table.setLat(lat);
				table.setLon(lon);
				table.setGps_time(gpsTime);

				locations.add(table);
			}
			c.close();
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
		return locations;
	}

	/**
	 * Deletes only the listed rows, so rows added after a batch was read survive. tableName is
	 * placed in the SQL text unbound, so it must be an exact table name such as "event". Example:
	 * ids ["3","7","9"] with tableName "event" build "delete from event where _id in (?,?,?)" with
	 * the three ids bound in order. A null list throws inside the try and is only logged.
	 */
	public void deleteTableItem(String tableName, ArrayList<String> ids) {
		try {
			// one bound placeholder per id
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < ids.size(); i++) {
				sb.append("?");
				if (i != ids.size() - 1) {
					sb.append(",");
				}
			}
			String sql = "delete from " + tableName + " where _id in ("
					+ sb.toString() + ")";
			this.wsd.execSQL(sql, ids.toArray());
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
	}

	/**
	 * Inserts one feedback row with the user and contact columns as given; no delete method here
	 * targets feedback other than deleteTableItem.
	 */
	public void addFeedback(FeedbackTable bean) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("user_id", bean.getUser_id());
			cv.put("user_name", bean.getUser_name());
			cv.put("type", bean.getType());
			cv.put("content", bean.getContent());

			cv.put("qq", bean.getQq());
			cv.put("email", bean.getEmail());
			cv.put("phone", bean.getPhone());
			cv.put("other", bean.getOther());
			cv.put("time", bean.getTime());
			cv.put("date", bean.getDate());
			this.wsd.insert("feedback", "_id", cv);
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
	}

	public ArrayList<FeedbackTable> getFeedback() {
		ArrayList<FeedbackTable> feedbacks = new ArrayList<FeedbackTable>();
		try {
			// At most 100 feedback rows, read with every stored column copied into the returned
			// objects.
			String sql = "select * from feedback limit 0 , 100";
			Cursor c = this.rsd.rawQuery(sql, null);
			while (c.moveToNext()) {
				String _id = c.getString(c.getColumnIndex("_id"));
				String user_id = c.getString(c.getColumnIndex("user_id"));
				String user_name = c.getString(c.getColumnIndex("user_name"));
				String type = c.getString(c.getColumnIndex("type"));

				String content = c.getString(c.getColumnIndex("content"));
				String qq = c.getString(c.getColumnIndex("qq"));
				String email = c.getString(c.getColumnIndex("email"));
				String phone = c.getString(c.getColumnIndex("phone"));
				String other = c.getString(c.getColumnIndex("other"));
				String time = c.getString(c.getColumnIndex("time"));
				String date = c.getString(c.getColumnIndex("date"));

				FeedbackTable table = new FeedbackTable();
				table.set_id(_id);
				table.setUser_id(user_id);
				table.setUser_name(user_name);
				table.setType(type);
				table.setContent(content);
				table.setQq(qq);
				table.setEmail(email);
				table.setPhone(phone);
				table.setOther(other);
				table.setTime(time);
				table.setDate(date);
				feedbacks.add(table);
			}
			c.close();
		} catch (Exception e) {
			AppLogger.e(e.getMessage());
		}
		return feedbacks;
	}
}
