/*
 * Hosts one XWgWaveformPlayerView and keeps its scroll offset in step with playback time from an
 * XWaveformInteface. For play or edit types, initPalyer builds the child, so the type,
 * setScrollView and setListener must come before it. While drawing runs, a background thread polls
 * getTime, converts seconds to pixels at SECOND_STEP per second and advances the view in 3-pixel
 * steps; pause, resume and stop steer it through volatile flags and mLock. While scrolling is
 * enabled (paused or stopped), drags forwarded by the scroll view are posted to mHandler, which
 * scrolls the view and seeks the source to the matching time.
 */
package com.lanranex.wedget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanranex.workers.XWaveformInteface;

public class XWgWaveformPlayerContainer extends LinearLayout implements XWgWaveformInterface {

    private static final String TAG = "ZC_JAVA_XWgWaveformPlayerContainer";
    private Context mContext;
    /**
     * 绘制的类型：录制、播放、编辑波形
     */
    private int mType;
    /**
     * 绘制组件
     */
    private XWgWaveformPlayerView mXWgWaveformPlayerView;
    private XWgWaveformHScrollView mScrollView;

    private XWgWaveformView.XWgWaveformEventListener mListener;
    /**
     * True whenever the move thread is not advancing the view; it gates touchEvent.
     */
    private boolean mEnableScroll = true;
    private boolean mIsEditAudio = true;

    private float mDownX;

    private XWaveformInteface mXWaveformInteface;

    private final static int TOUCH_SCROLL_VIEW = 100;
    /**
     * Each new move removes any pending message, so only the newest unhandled delta is kept.
     */
    private final static int TOUCH_SCROLL_VIEW_DELAY = 1;

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TOUCH_SCROLL_VIEW:
                    if (mXWgWaveformPlayerView != null) {
                        // msg.obj is the boxed float delta. The seek time is the new offset over
                        // SECOND_STEP, e.g. 350 px gives 3.5 s.
                        mXWgWaveformPlayerView.scrollBy(Float.parseFloat(msg.obj + ""));
                        seekToPlayer(mXWgWaveformPlayerView.getTotalMoveSpace() / (float) SECOND_STEP);
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Pixel offset the move thread has reached. It is reset to 0 on start and stop, and set to the
     * view's offset after seeks, so stepping continues from there.
     */
    private float mPreX;
    private volatile boolean mIsMoveRun = false;
    private volatile boolean mIsCreateMoveThread = false;
    // The loop of a thread that a later startMoveThread has replaced ends, even with mIsMoveRun
    // set true again for the new one.
    private volatile Thread mMoveThread;
    /**
     * Shadows the interface's 10: the thread sleeps 10 ms between steps and pads each outer pass
     * to 30 ms.
     */
    private final static int STEP_MOVE_TIME = 30;
    private final static int STEP_MOVE_VERYSLOW = 3;

    private volatile boolean mIsPaused = false;
    /**
     * The paused thread waits on this lock and resumeMoveThread wakes it.
     */
    private Object mLock = new Object();

    public XWgWaveformPlayerContainer(Context context, int type) {
        super(context);
        mContext = context;
        mType = type;
        init();
    }

    public XWgWaveformPlayerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public void init() {
    }

    public void initPalyer() {
        // The recording type adds no child, so the view stays null and the null checks below skip
        // view work.
        if (mType != RECORDER_WAVEFORM) {
            if (mType == PLAY_WAVEFORM) {
                mIsEditAudio = false;
            } else if (mType == EDIT_WAVEFORM) {
                mIsEditAudio = true;
            }
            // The child reads mScrollView and mListener only here; setting them later does not
            // reach it.
            addChildView();
        }
    }

    public void setListener(XWgWaveformView.XWgWaveformEventListener listener) {
        this.mListener = listener;
    }

    @Override
    public void setWaveformBuilder(XWaveformInteface builder) {
        mXWaveformInteface = builder;
    }

    public void setScrollView(XWgWaveformHScrollView v) {
        this.mScrollView = v;
    }

    public void addChildView() {
        XWgWaveformPlayerView xWgPlayerWaveformView = new XWgWaveformPlayerView(mContext);

        ViewGroup.LayoutParams surfaceParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        xWgPlayerWaveformView.setLayoutParams(surfaceParams);
        xWgPlayerWaveformView.setScrollView(mScrollView);
        xWgPlayerWaveformView.setWaveformContainer(this);
        xWgPlayerWaveformView.setListener(mListener);
        addView(xWgPlayerWaveformView);
        mXWgWaveformPlayerView = xWgPlayerWaveformView;
    }

    public void seekToPlayer(float seek_time) {
        if (mXWaveformInteface != null) {
            mXWaveformInteface.seekFromScroll(seek_time);
        }
        // Keeps the thread's position at the view's new offset so it does not step from a stale
        // value.
        mPreX = mXWgWaveformPlayerView.getTotalMoveSpace();
    }

    public double getTime() {
        // Requires setWaveformBuilder first; this is called from the move thread.
        return mXWaveformInteface.getCurrentTime();
    }

    @Override
    public void startDraw() {
        Log.i(TAG, "[startDraw]");
        mEnableScroll = false;
        if (mXWgWaveformPlayerView != null) {
            mXWgWaveformPlayerView.reset();
        }
        // stopMoveThread clears mIsMoveRun, and startMoveThread sets it again but replaces
        // mMoveThread, so the old thread's identity check fails and its loop ends.
        stopMoveThread();
        startMoveThread();
    }

    @Override
    public void pauseDraw() {
        Log.i(TAG, "[pauseDraw]");
        // Sets the flag only; the thread notices at its next check and then blocks on mLock.
        pauseMoveThread();
        mEnableScroll = true;
    }

    @Override
    public void resumeDraw() {
        Log.i(TAG, "[resumeDraw]");
        resumeMoveThread();
        mEnableScroll = false;
    }

    @Override
    public void stopDraw() {
        Log.i(TAG, "[stopDraw]");
        stopMoveThread();
        mEnableScroll = true;
    }

    @Override
    public void finishDraw() {
        stopDraw();
        // After stopping, jumps forward to the end: total time × 100 px.
        moveEndRuler();
    }

    @Override
    public void seekDraw(float pos) {
        Log.i(TAG, "[stopDraw] pos:" + pos);
        // For example, pos 2.5 gives 250 px.
        float scrollX = pos * SECOND_STEP;
        // Pauses the thread so it does not move the view while the offset is being replaced, then
        // resumes it if it was running; while paused or stopped the user can still drag.
        boolean isRunning = mIsMoveRun && !mIsPaused;
        pauseDraw();
        if (mXWgWaveformPlayerView != null) {
            mXWgWaveformPlayerView.scrollSeekTo(scrollX);
            mPreX = mXWgWaveformPlayerView.getTotalMoveSpace();
        }
        if (isRunning) {
            resumeDraw();
        }
    }

    @Override
    public void releaseDraw() {
        Log.i(TAG, "[releaseDraw]");
        stopDraw();
        if (mXWgWaveformPlayerView != null) {
            mXWgWaveformPlayerView.release();
        }
        // The child is removed, but mXWgWaveformPlayerView still refers to it.
        removeAllViews();
    }

    /**
     * scrollview滑动时触发的事件
     */
    public boolean touchEvent(MotionEvent event) {
        // Drags are ignored while the view is moved automatically. The method returns false in
        // every case, so the scroll view's own handling goes on.
        if (mEnableScroll) {
            int action = event.getAction();
            Log.i(TAG, "[onTouchEvent] action:" + action);
            switch (action) {
                case MotionEvent.ACTION_DOWN://记录按下的位置
                    mDownX = event.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float x = event.getX();
                    // Positive when the finger moves left; x going from 500 to 480 gives 20.
                    float diff = mDownX - x;
                    mDownX = x;
                    mHandler.removeMessages(TOUCH_SCROLL_VIEW);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(TOUCH_SCROLL_VIEW, diff), TOUCH_SCROLL_VIEW_DELAY);
                    break;
                default:
                    break;
            }
        }
        return false;
    }


    private void startMoveThread() {
        if (!mIsCreateMoveThread) {
            mPreX = 0;
            mIsMoveRun = true;
            Thread moveThread = new Thread() {
                private long tStartTime;
                private long tDiffTime;

                private boolean isMoveRun() {
                    return mIsMoveRun && mMoveThread == this;
                }

                @Override
                public void run() {
                    while (isMoveRun()) {
                        tStartTime = SystemClock.uptimeMillis();
                        double time = getTime();
                        // Target offset for the current time, e.g. 1.23 s gives 123 px.
                        float x = (float) (SECOND_STEP * time);
                        // Walks toward the target in 3 px steps and stops once fewer than 3 px
                        // remain: from 100 toward 108 it steps to 103 and 106, then exits with 2
                        // left.
                        while ((x - mPreX) >= XWgWaveformPlayerContainer.STEP_MOVE_VERYSLOW && !mIsPaused && isMoveRun()) {
                            mPreX = mPreX + XWgWaveformPlayerContainer.STEP_MOVE_VERYSLOW;
                            // moveRuler returns the view's real offset, so mPreX resyncs even if
                            // the view was already further on.
                            mPreX = moveRuler(mPreX);
                            // Sleeps only when another step will follow.
                            if ((x - mPreX) >= XWgWaveformPlayerContainer.STEP_MOVE_VERYSLOW) {
                                try {
                                    Thread.sleep(XWgWaveformInterface.STEP_MOVE_TIME);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        tDiffTime = SystemClock.uptimeMillis() - tStartTime;
                        // Pads each pass to 30 ms; if stepping took longer, no sleep happens.
                        tDiffTime = XWgWaveformPlayerContainer.STEP_MOVE_TIME - tDiffTime;
                        if (tDiffTime > 0 && isMoveRun() && (!mIsPaused)) {
                            try {
                                Thread.sleep(tDiffTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Checked under the lock, so a resume between the check and the wait is not
                        // lost.
                        synchronized (mLock) {
                            if (mIsPaused && isMoveRun()) {
                                try {
                                    mLock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    mIsCreateMoveThread = false;
                }
            };
            mMoveThread = moveThread;
            moveThread.start();
        }
    }

    private void stopMoveThread() {
        mIsMoveRun = false;
        // Wakes a paused thread so it can see mIsMoveRun false and leave its loop.
        resumeMoveThread();
        mIsCreateMoveThread = false;
        mIsPaused = false;
        mPreX = 0;
    }

    private void pauseMoveThread() {
        mIsPaused = true;
    }

    private void resumeMoveThread() {
        // The flag is cleared before notifying, so the woken thread finds itself unpaused.
        mIsPaused = false;
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    private float moveRuler(float space) {
        // Truncates to a whole pixel, e.g. 123.7 gives 123. It only scrolls forward, and returns
        // the view's offset, or f when there is no view.
        float f = ((int) space) * 1f;
        if (mXWgWaveformPlayerView != null && f > mXWgWaveformPlayerView.getTotalMoveSpace()) {
            mXWgWaveformPlayerView.scrollTo(f);
        }
        return mXWgWaveformPlayerView != null ? mXWgWaveformPlayerView.getTotalMoveSpace() : f;
    }

    private void moveEndRuler() {
        // Requires setWaveformBuilder first.
        double time = mXWaveformInteface.getTotalTime();
        float x = (float) (SECOND_STEP * time);
        if (mXWgWaveformPlayerView != null && x > mXWgWaveformPlayerView.getTotalMoveSpace()) {
            mXWgWaveformPlayerView.scrollTo(x);
        }
    }

    public XWaveformQueue<Short> readWaveformData(float startTime, float endTime, int limitSize) {
        // Values are copied into the queue in order; a null read yields an empty queue rather than
        // null.
        short[] waveformData = mXWaveformInteface.readWaveform(startTime, endTime,
                limitSize, XWgWaveformInterface.SKIP_WAVEFORM_TIMES);
        XWaveformQueue<Short> dataStack = new XWaveformQueue<>();
        if (waveformData != null) {
            for (int i = 0; i < waveformData.length; i++) {
                dataStack.add(waveformData[i]);
            }
            return dataStack;
        } else {
            return dataStack;
        }
    }


}
