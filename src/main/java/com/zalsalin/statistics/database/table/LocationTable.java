/*
 * One row of the location table: lat, lon and gps_time as text. Unlike most rows here, it has no
 * session_id.
 */
package com.zalsalin.statistics.database.table;

public class LocationTable extends BaseTable {

	private String lat;
	private String lon;
	private String gps_time;

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getGps_time() {
		return gps_time;
	}

	public void setGps_time(String gps_time) {
		this.gps_time = gps_time;
	}
}
