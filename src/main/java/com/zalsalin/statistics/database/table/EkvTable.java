/*
 * One row of the ekv table, with one field for each of its six TEXT columns.
 */
package com.zalsalin.statistics.database.table;

public class EkvTable extends BaseTable {

	private String session_id;
	/**
	 * A column of its own, separate from the row key _id inherited from BaseTable.
	 */
	private String id;
	/**
	 * Holds map_kv as a single string, not as a map.
	 */
	private String map_kv;
	private String du;
	private String date;
	private String time;

	public String getSession_id() {
		return session_id;
	}

	public void setSession_id(String session_id) {
		this.session_id = session_id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMap_kv() {
		return map_kv;
	}

	public void setMap_kv(String map_kv) {
		this.map_kv = map_kv;
	}

	public String getDu() {
		return du;
	}

	public void setDu(String du) {
		this.du = du;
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
