/*
 * A list of name-value pairs that keeps a pair only when QStrOperate.hasValue accepts its value.
 */
package com.zalsalin.sns.weibo.utils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class QArrayList extends ArrayList<NameValuePair> {
	/**
	 * 可以定制不加无数值属性
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public boolean add(NameValuePair object) {
		if (QStrOperate.hasValue(object.getValue())) {
			return super.add(object);
		}
		// A rejected pair is dropped and add returns false, leaving the list unchanged.
		return false;
	}
}
