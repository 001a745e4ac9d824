package com.lanranex.utils;

import android.graphics.Bitmap;

import com.lanranex.workers.XMediaPlayer;

import effect.Mp4Info;

public class Mp4InfoUtils extends Mp4Info {

    public Mp4InfoUtils(String fileName) {
        super(fileName);
    }

    /**
     * get frame bitmap data
     *
     * @param currentTime current time(s)
     * @param filepath    file path
     * @param width       capture width
     * @param height      capture height
     */
    public static Bitmap getVideoCapture(double currentTime, String filepath, int width, int height) {
        // Opens a fresh player for each capture and releases it afterwards; no reuse between
        // calls.
        XMediaPlayer mplayer = new XMediaPlayer(ContextHolder.getContext(), null, true);
        mplayer.open(filepath);
        // currentTime is in seconds.
        Bitmap bitmap = mplayer.videScreenCapture(currentTime, width, height);
        mplayer.release();
        return bitmap;
    }

}
