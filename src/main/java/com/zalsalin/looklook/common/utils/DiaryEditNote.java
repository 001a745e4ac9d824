package com.zalsalin.looklook.common.utils;

/**
 * A note of the diary being edited: its media file and whether an effect was applied to it.
 */
public class DiaryEditNote {
	public String mediaPath;
	/**
	 * Defaults to false, so a new note has no effect applied.
	 */
	public boolean isEffect;
}
