/*
 * Batches event and ekv rows in a static list and writes them to the database on a background
 * thread, either when the list is full or when recordEvent is called. getBuffer must run first,
 * because it creates the list and stores the first Context, which the writer thread passes to
 * DatabaseManager.
 */
package com.zalsalin.statistics.dao;

import android.content.Context;
import android.os.SystemClock;

import com.zalsalin.common.AppLogger;
import com.zalsalin.statistics.database.DatabaseManager;
import com.zalsalin.statistics.database.table.BaseTable;
import com.zalsalin.statistics.database.table.EkvTable;
import com.zalsalin.statistics.database.table.EventTable;

import java.util.ArrayList;

public class EventBuffer {
	private static final int CACHE_LIMIT = 3;
	
	private static ArrayList<BaseTable> eventBuffer;
	private static EventBuffer instance = null;
	private static Context context;
	
	private EventBuffer() {
	}
	
	public static EventBuffer getBuffer(Context _context) {
		if (instance == null) {
			context = _context;
			instance = new EventBuffer();
			eventBuffer = new ArrayList<BaseTable>();
		}
		
		return instance;
	}
	
	/**
	 * With CACHE_LIMIT at 3, the fourth call finds three items, hands them to a writer thread,
	 * then adds the new bean, which leaves one item in the list.
	 */
	public void addEventBean(BaseTable bean) {
		if (eventBuffer.size() < CACHE_LIMIT) {
			eventBuffer.add(bean);
		} else {
			recordEvent();
			eventBuffer.add(bean);
		}
	}
	
	public void recordEvent() {
        if (eventBuffer.size() > 0) {
        	AppLogger.e("record buffer event , size = "+eventBuffer.size());
        	(new RecordEvent(eventBuffer)).start();
        	// The RecordEvent constructor has already copied the items, so clearing the shared
        	// list here does not empty the batch the thread is writing.
        	eventBuffer.clear();
        }
	}
	
	class RecordEvent extends Thread {
		
		ArrayList<BaseTable> eventCache = new ArrayList<BaseTable>();
		
		public RecordEvent(ArrayList<BaseTable> cache) {
			eventCache.addAll(cache);
		}
		
		@Override
		public void run() {
			long start = SystemClock.elapsedRealtime();
			for (int i = 0; i < eventCache.size(); i++) {
				BaseTable bean = eventCache.get(i);
				// A bean that is neither an EventTable nor an EkvTable is skipped and not stored.
				if (bean instanceof EventTable) {
					DatabaseManager.getInstance(context).addEvent((EventTable) bean);
				} else if (bean instanceof EkvTable) {
					DatabaseManager.getInstance(context).addEkv((EkvTable) bean);
				}
			}
			long end = SystemClock.elapsedRealtime();
			AppLogger.d("event cache , record event = "+(end-start));
		}
	}
}
