/*
 * One row of the error table: three TEXT columns plus the inherited key.
 */
package com.zalsalin.statistics.database.table;

public class ErrorTable extends BaseTable {

	/**
	 * A text column of the row; it is unrelated to Android's Context.
	 */
	private String context;
	private String date;
	private String time;

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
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
