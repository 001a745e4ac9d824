/*
 * A horizontal scroll view that sizes its single child to exactly its own bounds and forwards
 * every touch to an attached waveform container before doing its default scrolling. It also stores
 * the recording's total duration. commOnTouchEvent adds an edge stretch: isNeedMove reports when
 * the scroll sits at 0 or at the child's measured width minus this view's width. The first
 * stretched move saves the child's rest bounds in mNormal, and release restores them with an
 * animation. mInner is only assigned once onLayout has run with a child, so commOnTouchEvent and
 * isNeedMove depend on an earlier layout.
 */
package com.lanranex.wedget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;

public class XWgWaveformHScrollView extends HorizontalScrollView {

    private static final String TAG = "ZC_JAVA_XWgHScrollView";
    /**
     * Child at index 0, captured on every layout that has a child; null before the first such
     * layout.
     */
    private View mInner;
    private float mPreX;//点下的位置的x值，用于计算滑动距离
    private Rect mNormal = new Rect();//用于滑动复原的动画
    private boolean mEnableTouch = false;
    /**
     * Stays 0 until a positive duration is passed to setTotalTime.
     */
    private double mTotalTime;

    private int mChildWidths = 0;

    private XWgWaveformPlayerContainer mContainer;

    public XWgWaveformHScrollView(Context context) {
        super(context);
        init();
    }

    public XWgWaveformHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        setHorizontalScrollBarEnabled(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.i(TAG, "[onLayout] l:" + l + ",t:" + t + ",r:" + r + ",b:" + b);
        int nums = getChildCount();
        // With no child nothing is laid out and mInner keeps its previous value. Otherwise the
        // child is forced to exactly this view's size at the origin; for example, l=0 and r=1080
        // gives a child 1080 wide at x 0, whatever l and t are.
        if (nums > 0) {
            View f = getChildAt(0);
            mInner = f;
            int w = r - l;
            f.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
            f.layout(0, 0, w, b - t);
        }
    }

    public void setWaveformContainer(XWgWaveformPlayerContainer container) {
        mContainer = container;
    }

    /**
     * 设置此录音音频的总时长，只接受大于0的值
     */
    public void setTotalTime(double time) {
        Log.i(TAG, "[setTotalTime] time:" + time);
        // Zero or negative durations are ignored and the previous value is kept.
        if (time > 0) {
            mTotalTime = time;
        }
    }

    public double getTotalTime() {
        return mTotalTime;
    }

    /**
     * 设置触摸使能标志
     */
    public void enableTouch(boolean enable) {
        mEnableTouch = enable;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        Log.i(TAG, "[onTouchEvent] action:" + action);
        // The container sees the event first and its return value is ignored; only the superclass
        // result decides whether the event is consumed.
        if (mContainer != null) {
            mContainer.touchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Rubber-band drag. While dragging at either edge, mInner is shifted by half the finger
     * movement, and on release it slides back to its saved position. mInner is the child, taken at
     * layout.
     */
    public void commOnTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN://记录按下的位置
                mPreX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                if (isNeedAnimation()) {
                    animation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                final float preX = mPreX;
                float nowX = ev.getX();
                // Positive when the finger moves left. The cast truncates toward zero, so x going
                // from 10.0 to 7.4 gives 2.
                int deltaX = (int) (preX - nowX);
                this.scrollBy(0, deltaX);
                mPreX = nowX;
                // 滚动到最左或者最右时才处理
                if (isNeedMove()) {

                    // Bounds are saved only on the first stretched move, so later moves add to the
                    // offset from the original rest position instead of resetting it.
                    if (mNormal.isEmpty()) {
                        // 保存正常的布局位置
                        mNormal.set(mInner.getLeft(), mInner.getTop(), mInner.getRight(), mInner.getBottom());
                    }
                    // 移动布局
                    mInner.layout(mInner.getLeft() - deltaX / 2, mInner.getTop(), mInner.getRight() - deltaX / 2, mInner.getBottom());
                }
                break;
        }
    }

    // 开启动画移动
    private void animation() {
        // 开启移动动画
        TranslateAnimation ta = new TranslateAnimation(mInner.getLeft() - mNormal.left, 0, 0, 0);
        ta.setDuration(200);
        mInner.setAnimation(ta);
        mInner.layout(mNormal.left, mNormal.top, mNormal.right, mNormal.bottom);
        mNormal.setEmpty();
    }

    /**
     * An empty mNormal means no stretch is in progress.
     */
    private boolean isNeedAnimation() {
        return !mNormal.isEmpty();
    }

    public boolean isNeedMove() {
        Log.i(TAG, "getMeasuredWidth:" + mInner.getMeasuredWidth() + ",getWidth:" + getWidth());
        // offset is the largest scroll position. For example, a 3000-wide child in a 1080-wide
        // view gives 1920, so this is true only at scrollX 0 or 1920.
        int offset = mInner.getMeasuredWidth() - getWidth();
        int scrollX = getScrollX();
        Log.i(TAG, "offset:" + offset + ",scrollX:" + scrollX);
        return scrollX == 0 || scrollX == offset;
    }

}
