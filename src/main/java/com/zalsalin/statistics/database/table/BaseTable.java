package com.zalsalin.statistics.database.table;

/**
 * A row of one of the statistics tables; _id is the row's key, read back as text.
 */
public class BaseTable {

	/**
	 * Text here although the column is INTEGER; null until set.
	 */
	private String _id;

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}
}
