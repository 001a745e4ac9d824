/*
 * Holds one bitmap of a waveform strip together with its start position, the direction it was
 * created for, a start and end time, and an offset that grows as the strip is scrolled. Callers
 * pass each scroll distance to moveAdd. moveAdd adds the distance to the offset and limits the
 * offset to plus or minus 1000. When that limit is reached, it marks the info as abandoned.
 * isCreateNew reports when the offset has moved 500 either way. isDirection compares a scroll
 * direction with the creation direction. release recycles the bitmap and clears the reference, so
 * getmBitmap returns null afterwards.
 */
package com.lanranex.wedget;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * 图片信息: 图片，图片偏移，创建时起始位置，移动方向
 * 
 */
public class XWaveformBitmapInfo {
	private static final String TAG = "ZC_JAVA_XBitmapInfo";

	private static final float CREATE_NEW_BITMAP_LIMEN = 0.5f; // 创建新图片占画布的宽度比

	private static final float OVER_CANVAS_WIDTH = 1000f; // 图片超出长度
	private static final float OVER_CANVAS_WIDTH_LIMEN = 500f; // 图片超出画布宽度

	private Bitmap mBitmap = null; // 图片
	private float mInfoStartPos = 0.0f; // 当前Info起始位置
	private int mDirection = 0; // 创建方向
	/**
	 * Changed only by moveAdd, which keeps it within [-1000, 1000].
	 */
	private float mMoveSpace = 0.0f; // 偏移量
	/**
	 * moveAdd sets this to true when the offset reaches plus or minus 1000. Nothing here sets it
	 * back to false.
	 */
	private boolean IsAbandon = false; // 是否过滤掉
	private float mStartTime = 0.0f; // 起始时间
	private float mEndTime = 0.0f; // 结束时间

	public XWaveformBitmapInfo(Bitmap bitmap, float startPos, int direction,
			float startTime, float endTime) {
		this.mBitmap = bitmap;
		this.mInfoStartPos = startPos;
		this.mDirection = direction;

		this.mStartTime = startTime;
		this.mEndTime = endTime;
	}

	public Bitmap getmBitmap() {
		return mBitmap;
	}

	public void setmBitmap(Bitmap mBitmap) {
		this.mBitmap = mBitmap;
	}

	public float getmInfoStartPos() {
		return mInfoStartPos;
	}

	public void setmInfoStartPos(float mInfoStartPos) {
		this.mInfoStartPos = mInfoStartPos;
	}

	public int getmDirection() {
		return mDirection;
	}

	public void setmDirection(int mDirection) {
		this.mDirection = mDirection;
	}

	public float getmStartTime() {
		return mStartTime;
	}

	public void setmStartTime(float mStartTime) {
		this.mStartTime = mStartTime;
	}

	public float getmEndTime() {
		return mEndTime;
	}

	public void setmEndTime(float mEndTime) {
		this.mEndTime = mEndTime;
	}

	public void release() {
		// The null check lets release be called more than once. Clearing the field makes
		// getmBitmap return null after release.
		if (mBitmap != null) {
			mBitmap.recycle();
		}
		mBitmap = null;
	}

	/**
	 * 移动叠加
	 * 
	 * @param moveDis 移动距离
	 * @return 实际移动的距离
	 */
	public float moveAdd(float moveDis) {
		Log.i(TAG, "[moveAdd] ");
		float space = 0f; // 实际移动的距离
		// Example: with an offset of 900, moveAdd(300) gives 1200, which is clamped to 1000. It
		// returns 100 and sets the abandoned flag. With an offset of 200, moveAdd(100) gives 300
		// and returns the full 100.
		float moveSpace = mMoveSpace + moveDis;
		if (Math.abs(moveSpace) >= OVER_CANVAS_WIDTH) {
			// 过滤该图片的叠加
			if (moveSpace > OVER_CANVAS_WIDTH) {
				moveSpace = OVER_CANVAS_WIDTH;
			} else if (moveSpace < -OVER_CANVAS_WIDTH) {
				moveSpace = -OVER_CANVAS_WIDTH;
			}
			// Only the part of the move that fits inside the limit is reported, so the caller can
			// tell how far the strip really moved.
			space = moveSpace - mMoveSpace;
			mMoveSpace = moveSpace;
			IsAbandon = true;
		} else {
			mMoveSpace = moveSpace;
			space = moveDis;
			Log.i(TAG, "[moveAdd] mMoveSpace:" + mMoveSpace);
		}

		return space;
	}

	public boolean isAbandon() {
		return IsAbandon;
	}

	public float getMoveSpace() {
		return mMoveSpace;
	}

	/**
	 * 判断是否需要创建新的图片 条件：偏移量绝对值达到OVER_CANVAS_WIDTH_LIMEN
	 */
	public boolean isCreateNew() {
		// Half of the clamp limit. Because the offset reaches 500 before it can reach 1000, a new
		// bitmap can be requested before this one is abandoned.
		return (Math.abs(mMoveSpace) >= OVER_CANVAS_WIDTH_LIMEN);
	}

	/**
	 * 判断当前推移是否与Info方向，相同返回true
	 */
	public boolean isDirection(int direction) {
		Log.i(TAG, "[isDirection] mDirection:"+mDirection+",direction:"+direction);
		return mDirection == direction;
	}
}
