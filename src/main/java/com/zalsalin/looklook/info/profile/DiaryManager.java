/*
 * Holds process-wide in-memory buffers: a diary list and a list of diaries that one screen sets
 * and the next reads, plus the ids the user has collected and praised. Nothing here is persisted,
 * so the sets start empty in each process.
 */
package com.zalsalin.looklook.info.profile;

import com.zalsalin.looklook.common.gson.GsonResponse3.MyDiary;
import com.zalsalin.looklook.common.gson.GsonResponse3.MyDiaryList;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The diaries handed from one screen to the next, and the local record of favourites and praises.
 */
public class DiaryManager {
	private static DiaryManager instance = new DiaryManager();

	private MyDiaryList mMyDiaryListBuf;
	private ArrayList<MyDiary> mMyDiaryBuf = new ArrayList<MyDiary>();
	private HashSet<String> collected = new HashSet<String>();
	private HashSet<String> praised = new HashSet<String>();

	public static DiaryManager getInstance() {
		return instance;
	}

	public MyDiaryList getmMyDiaryListBuf() {
		return mMyDiaryListBuf;
	}

	public void setmMyDiaryListBuf(MyDiaryList diaryList) {
		mMyDiaryListBuf = diaryList;
	}

	public ArrayList<MyDiary> getmMyDiaryBuf() {
		return mMyDiaryBuf;
	}

	public void setmMyDiaryBuf(ArrayList<MyDiary> diaries) {
		// A null list is replaced by an empty one, so getmMyDiaryBuf never returns null.
		mMyDiaryBuf = diaries == null ? new ArrayList<MyDiary>() : diaries;
	}

	public void addCollectDiaryID(String diaryid) {
		collected.add(diaryid);
	}

	public void removeCollectDiaryID(String diaryid) {
		collected.remove(diaryid);
	}

	public boolean isEnshrine(String diaryid) {
		return collected.contains(diaryid);
	}

	public void addPraiseDiaryID(String diaryid, String publishid) {
		// A praise is keyed by diary and publish id joined by a slash; for example, diary 12 with
		// publish 7 is stored as 12/7.
		praised.add(diaryid + "/" + publishid);
	}

	public void removePraiseDiaryID(String diaryid, String publishid) {
		praised.remove(diaryid + "/" + publishid);
	}

	public boolean isPraise(String diaryid, String publishid) {
		return praised.contains(diaryid + "/" + publishid);
	}
}
