/*
 * Stores session parameters as an ordered string map, read from and printed as comma-separated
 * key=value text. A key keeps its first position even when a merge replaces its value, so toString
 * lists keys in the order they were first added. Every access to the map holds this object's lock.
 */
package com.iflytek.param;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 会话参数表，文本形式为 k=v,k=v
 */
public class Params {

	private final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

	public Params() {
	}

	public synchronized Params copy() {
		Params copy = new Params();
		// Strings are immutable, so the copied map is fully independent of this one.
		copy.values.putAll(values);
		return copy;
	}

	/**
	 * 合并 k=v,k=v 形式的参数；replace 为 true 时新值覆盖旧值
	 */
	public synchronized void merge(String params, boolean replace) {
		if (params == null) {
			return;
		}
		// For example, "a=1, b = 2,c" stores a as "1" and b as "2" and skips "c". A value cannot
		// contain a comma.
		for (String part : params.split(",")) {
			int eq = part.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String key = part.substring(0, eq).trim();
			if (replace || !values.containsKey(key)) {
				values.put(key, part.substring(eq + 1).trim());
			}
		}
	}

	public synchronized boolean contains(String key) {
		return values.containsKey(key);
	}

	public synchronized String getString(String key, String defaultValue) {
		String value = values.get(key);
		return value == null ? defaultValue : value;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = getString(key, "");
		// Only "true" or "false", ignoring case, count; "1" or a missing key gives the default.
		if (value.equalsIgnoreCase("true")) {
			return true;
		}
		if (value.equalsIgnoreCase("false")) {
			return false;
		}
		return defaultValue;
	}

	public int getInt(String key, int defaultValue) {
		try {
			// A missing or non-numeric value, such as "", gives the default.
			return Integer.parseInt(getString(key, ""));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	@Override
	public synchronized String toString() {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (text.length() > 0) {
				text.append(',');
			}
			// Nothing is escaped, so the text parses back the same only if keys contain no '=' and
			// values contain no ','.
			text.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return text.toString();
	}
}
