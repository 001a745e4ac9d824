/*
 * One row of the launch table: session_id, date and time columns, all TEXT, plus the inherited
 * key.
 */
package com.zalsalin.statistics.database.table;

public class LaunchTable extends BaseTable {

	private String session_id;
	private String date;
	private String time;

	public String getSession_id() {
		return session_id;
	}

	public void setSession_id(String session_id) {
		this.session_id = session_id;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
