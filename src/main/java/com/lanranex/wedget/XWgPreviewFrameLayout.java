/*
 * Sizes and centres one preview child inside this group so that it keeps a width-to-height ratio,
 * in the way chosen by the preview mode. Callers hand over the child and set the mode, the ratio
 * and an optional listener. onLayout then does the work on each layout pass. It fits the child to
 * this group's size minus the child's padding, centres it (with negative margins when it is larger
 * than the group) and reports the rectangle.
 */
package com.lanranex.wedget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import effect.EffectType;
import effect.XEffectJniUtils;

/**
 * 预览窗口基本格式设置
 */
public class XWgPreviewFrameLayout extends ViewGroup {
	private static final String TAG = "ZC_JAVA_XPreviewFrameLayout";
	private static final boolean DEBUG = XEffectJniUtils.OPEN_DEBUG;
	private static final int MIN_HORIZONTAL_MARGIN = 10;    // 最小处理边界

	private View mFrameView;     // 显示预览界面组件
	private EffectType.PreviewMode mPreviewMode = EffectType.PreviewMode.V_SHOW_MODLE_16P9;        // 显示模式
	/**
	 * Preview width divided by height; 0.75 holds until setAspectRation changes it.
	 */
	private double mAspectRation = 0.75;        // 宽高比 RATION
	private final DisplayMetrics mMetrics = new DisplayMetrics(); // 窗口显示参数

	private boolean isShow = true;    // 是否支持显示预览

	private onSizeChangedListener mSizeListener;

	public interface onSizeChangedListener {
		public void onSizeChanged(int left, int top, int right, int bottom);
	}

	public XWgPreviewFrameLayout(Context context) {
		super(context);
	}

	public XWgPreviewFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Fills mMetrics from the default display; the context must be an Activity, or the cast throws
	 * ClassCastException.
	 */
	public void init(Context context) {
		Activity activity = (Activity) context;
		activity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
	}

	/**
	 * @brief 设置预览界面
	 */
	public void setSurfaceView(View surfaceView) {
		// Only keeps the reference and does not add it as a child; onLayout places nothing until
		// this is set.
		mFrameView = surfaceView;
	}

	/**
	 * @brief 设置监听事件
	 */
	public void setOnSizeChangedListener(onSizeChangedListener listener) {
		mSizeListener = listener;
	}

	/**
	 * @brief 设置预览界面格式
	 */
	public void setPreivewMode(EffectType.PreviewMode mode) {
		// Takes effect on the next layout pass; unlike setAspectRation, this does not request one
		// itself.
		mPreviewMode = mode;
		android.util.Log.i(TAG, "[setPreivewMode] mPreviewMode:" + mPreviewMode.name());
	}

	public EffectType.PreviewMode getPreviewMode() {
		return mPreviewMode;
	}

	/**
	 * @brief 设置宽高比
	 */
	public void setAspectRation(double ration) {
		android.util.Log.i(TAG, "[setAspectRation] ration:" + ration);

		// The ratio is a divisor in onLayout, so zero or negative values are rejected.
		if (ration <= 0.0) {
			throw new IllegalArgumentException();
		}

		// Layout is requested only when the value really changes.
		if (mAspectRation != ration) {
			mAspectRation = ration;
			requestLayout();
		}
	}

	@Override
	public void setVisibility(int visibility) {
		if (DEBUG) {
			android.util.Log.i(TAG, "[setVisibility] visibility:" + visibility);
		}
		super.setVisibility(visibility);
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mFrameView != null) {
			final int width = getWidth();
			final int height = getHeight();

			final View frameView = mFrameView;
			if (!isShow) {    // 不显示预览界面
				// @note 无界面 预览界面不显示
				frameView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
				frameView.layout(0, 0, 0, 0);
			} else {        // 需要显示预览界面
				// Padding is removed before fitting the ratio and added back afterwards, so the
				// ratio applies to the child's content area.
				final int hPadding = frameView.getPaddingLeft() + frameView.getPaddingRight();
				final int vPadding = frameView.getPaddingTop() + frameView.getPaddingBottom();

				final int finalHeight = height - vPadding;
				int finalWidth = width - hPadding;

				// 设置界面显示
				int viewWidth;
				int viewHeight;

				// Example with a 1080x1920 group, no padding and ratio 0.75: 1080 > 1920*0.75 =
				// 1440 is false, so the width stays 1080 and the height becomes 1080/0.75 = 1440;
				// the child fits inside, with bands above and below.
				if (mPreviewMode == EffectType.PreviewMode.V_SHOW_MODLE_16P9) {
					if (finalWidth > finalHeight * mAspectRation) {  // 窗口宽度较大，取预览高度，调整预览宽度
						viewHeight = finalHeight;
						viewWidth = (int) (viewHeight * mAspectRation + 0.5);
					} else {    // 取预览宽度，调整预览高度
						viewWidth = finalWidth;
						viewHeight = (int) (viewWidth / mAspectRation + 0.5);
					}
				} else if (mPreviewMode == EffectType.PreviewMode.V_SHOW_MODLE_4P3) {
					// The same numbers here: 1080 < 1440, so the height stays 1920 and the width
					// becomes 1440; the child covers the group and extends past each side.
					if (finalWidth < finalHeight * mAspectRation) {  // 窗口宽度较小，取预览高度，放大预览宽度
						viewHeight = finalHeight;
						viewWidth = (int) (viewHeight * mAspectRation + 0.5);
					} else {    // 取预览宽度，调整预览高度
						viewWidth = finalWidth;
						viewHeight = (int) (viewWidth / mAspectRation + 0.5);
					}
				} else {
					viewHeight = finalHeight;
					viewWidth = finalWidth;
				}

				finalWidth = viewWidth + hPadding;
				final int finalHeight2 = viewHeight + vPadding;

				// Computed against this group's own size; the margins go negative when the child
				// is larger, e.g. (1080-1440)/2 = -180 in the second example.
				final int hMargin = ((r - l) - finalWidth) / 2;
				final int vMargin = ((b - t) - finalHeight2) / 2;

				frameView.measure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(finalHeight2, MeasureSpec.EXACTLY));
				// Right and bottom mirror the margins, so the child stays centred in this group's
				// coordinates.
				frameView.layout(hMargin, vMargin, (r - l) - hMargin, (b - t) - vMargin);

				if (mSizeListener != null) {
					// Reports the same rectangle that was just given to the child, in this
					// layout's own coordinates, on every layout pass.
					mSizeListener.onSizeChanged(hMargin, vMargin, (r - l) - hMargin, (b - t) - vMargin);
				}
			}
		}
	}
}
