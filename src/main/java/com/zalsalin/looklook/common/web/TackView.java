/*
 * Plays one voice comment at a time and shows the last icon while idle. While the player runs, it
 * cycles through the icons every 300 ms. stop resets both the player and the icon on completion,
 * on failure, and before each new play.
 */
package com.zalsalin.looklook.common.web;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A voice comment: its length, and a player that cycles the sound icons while it plays.
 */
public class TackView extends TextView implements MediaPlayer.OnCompletionListener {
	private int[] mIcons;
	private int mFrame;
	private MediaPlayer mPlayer;

	public TackView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSoundIcons(int[] icons) {
		mIcons = icons;
		showIcon(icons.length - 1);
	}

	public void setPlaytime(String playtime) {
		setText(playtime + "\"");
	}

	/** Plays the url; a path that is not http lies under external storage. */
	public void setAudio(String url, int type) {
		// Releases any player still running, so a new play never overlaps the last one.
		stop();
		try {
			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(url.startsWith("http") ? url : Environment.getExternalStorageDirectory() + url);
			mPlayer.setOnCompletionListener(this);
			mPlayer.prepare();
			mPlayer.start();
			post(mCycle);
		} catch (Exception e) {
			stop();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stop();
	}

	private void stop() {
		removeCallbacks(mCycle);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		if (mIcons != null) {
			showIcon(mIcons.length - 1);
		}
	}

	private void showIcon(int i) {
		setCompoundDrawablesWithIntrinsicBounds(mIcons[i], 0, 0, 0);
	}

	private Runnable mCycle = new Runnable() {
		public void run() {
			if (mPlayer != null && mIcons != null) {
				// mFrame is never reset, so with three icons the frames go 0, 1, 2, 0, and a new
				// play resumes where the last one stopped. The loop ends when stop nulls the
				// player and removes this callback.
				showIcon(mFrame++ % mIcons.length);
				postDelayed(this, 300);
			}
		}
	};
}
