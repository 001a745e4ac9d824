/*
 * Shared constants and drawing lifecycle for waveform views. Implementations get a data source
 * through setWaveformBuilder and are driven through start, pause, resume, stop, finish, seek and
 * release. The constants fix the type codes (recording 1, play 2, edit 3), timing intervals, paint
 * widths and the pixels per second of timeline.
 */
package com.lanranex.wedget;

import com.lanranex.workers.XWaveformInteface;

public interface XWgWaveformInterface {
    public float WAVEFORM_POINT_WIDTH = 0;
    public int SKIP_WAVEFORM_TIMES = 2;
    public int MAX_RULER_HEIGHT = 30;
    public int MIN_RULER_HEIGHT = 3;
    public int MIN_RULER_STEP = 20;
    public int STEP_MOVE_TIME = 10;
    public int MOVE_INTERVAL_TIME = 100;
    public int MOVE_LEFT = 100;
    public int MOVE_RIGHT = 101;
    public int WAVEFORM_NUMS_SECOND = 172;
    public int DRAWN_WAVEFORM_NUMS_TIMES = 17;
    public int DRAWN_WAVEFORM_TIMES = 6;
    public int RECORDER_WAVEFORM = 1;
    public int PLAY_WAVEFORM = 2;
    public int EDIT_WAVEFORM = 3;
    public int RUNLER_CIRCLE_RADIUS = 5;
    public float STROKE_WIDTH_TIME = 2;
    public float STROKE_WIDTH_RULER = 1;
    public float STROKE_WIDTH_WAVEFORM = 1.2f;
    public float WAVEFORM_HEIGHT_SCALE = 0.8f;
    public int TOP_RULER_HEIGHT = 50;
    /**
     * Pixels per second of timeline: 2.5 s maps to 250 px and back.
     */
    public int SECOND_STEP = 100;
    public int SECOND_RULER_NUM = 5;
    public int WAVEFORM_POINT_ZOOM = 1000;

    public String[] mRulers = {"", "   0", "  -1", "  -2", "  -3", "  -5", "  -7", "-10"};


    public void setWaveformBuilder(XWaveformInteface builder);

    public void startDraw();

    public void pauseDraw();

    public void resumeDraw();

    public void stopDraw();

    public void finishDraw();

    public void seekDraw(float pos);

    public void releaseDraw();
}
