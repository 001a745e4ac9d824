/*
 * One row of the terminate table: six TEXT columns held as strings, and isover held as an int for
 * its INTEGER column.
 */
package com.zalsalin.statistics.database.table;

public class TerminateTable extends BaseTable {

	/**
	 * Ties the row to a session, as launch and activities rows do.
	 */
	private String session_id;
	private String duration;
	private String date;
	private String time;
	private String dntr;
	private String uptr;
	/**
	 * The only non-string field among the table rows; a new row has 0 here until setIsover is
	 * called.
	 */
	private int isover;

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

	public String getDntr() {
		return dntr;
	}

	public void setDntr(String dntr) {
		this.dntr = dntr;
	}

	public String getUptr() {
		return uptr;
	}

	public void setUptr(String uptr) {
		this.uptr = uptr;
	}

	public int getIsover() {
		return isover;
	}

	public void setIsover(int isover) {
		this.isover = isover;
	}
}
