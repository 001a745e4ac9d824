/*
 * One row of the activities table. Its fields match that table's session_id, duration and
 * actv_name columns, all TEXT, so duration is held as a string; the key comes from BaseTable.
 */
package com.zalsalin.statistics.database.table;

public class ActivitiesTable extends BaseTable {

	private String session_id;
	private String duration;
	private String actv_name;

	public String getSession_id() {
		return session_id;
	}

	public void setSession_id(String session_id) {
		this.session_id = session_id;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getActv_name() {
		return actv_name;
	}

	public void setActv_name(String actv_name) {
		this.actv_name = actv_name;
	}
}
