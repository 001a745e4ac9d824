/*
 * One row of the event table, holding its seven TEXT columns as strings plus the key from
 * BaseTable.
 */
package com.zalsalin.statistics.database.table;

public class EventTable extends BaseTable {

	/**
	 * Links the event to a session; the launch, activities, terminate and ekv rows carry the same
	 * column.
	 */
	private String session_id;
	private String acc;
	private String date;
	/**
	 * Stored as text like every column here, so any number is kept as a string.
	 */
	private String du;
	private String label;
	private String tag;
	private String time;

	public String getSession_id() {
		return session_id;
	}

	public void setSession_id(String session_id) {
		this.session_id = session_id;
	}

	public String getAcc() {
		return acc;
	}

	public void setAcc(String acc) {
		this.acc = acc;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDu() {
		return du;
	}

	public void setDu(String du) {
		this.du = du;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
