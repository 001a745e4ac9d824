/*
 * Supplies the views of a wheel: one view per index or an empty placeholder, each able to reuse
 * convertView, plus the item count and registration of data-change observers.
 */
package com.zalsalin.sns.utils.wheel.widget.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel view adapter interface
 */
public interface WheelViewAdapter {
	public View getItem(int index, View convertView, ViewGroup parent);
	public View getEmptyItem(View convertView, ViewGroup parent);
	public int getItemsCount();
	public void registerDataSetObserver(DataSetObserver observer);
	public void unregisterDataSetObserver(DataSetObserver observer);

}
