package com.zalsalin.common;

import android.text.TextUtils;
import android.util.Log;

import com.zalsalin.statistics.ZalsalinConfig;

/**
 * sample: AppLogger.d(msg);
 * 
 */
public class AppLogger {

    /** all log tag */
    protected static final String TAG = "zalsalin";

    /**
     * Send a verbose message
     * 
     * @param msg
     *            message to send to log cat
     */
    public static void v(String msg) {
        // Verbose, warning and error messages are always written; only d and i depend on
        // ZalsalinConfig.DEBUG_MODE.
        Log.v(TAG, buildMessage(msg));
    }

    /**
     * Send a verbose message
     * 
     * @param msg
     *            message to send to log cat
     * @param thr
     *            throwable instance
     */
    public static void v(String msg, Throwable thr) {
        Log.v(TAG, buildMessage(msg), thr);
    }

    /**
     * Send a debug message
     * 
     * @param msg
     *            message to send to log cat
     */
    public static void d(String msg) {
        // Debug output is dropped entirely unless ZalsalinConfig.DEBUG_MODE is true.
        if (ZalsalinConfig.DEBUG_MODE) {
            Log.d(TAG, buildMessage(msg));
        }
    }

    /**
     * Send a debug message
     * 
     * @param msg
     *            message to send to log cat
     * @param thr
     *            throwable instance that causes this event
     */
    public static void d(String msg, Throwable thr) {
        if (ZalsalinConfig.DEBUG_MODE) {
            Log.d(TAG, buildMessage(msg), thr);
        }
    }

    /**
     * Send a info message
     * 
     * @param msg
     *            message to send to log cat
     */
    public static void i(String msg) {
        // Info output is gated by the same DEBUG_MODE flag as debug output.
        if (ZalsalinConfig.DEBUG_MODE) {
            Log.i(TAG, buildMessage(msg));
        }
    }

    /**
     * Send a info message
     * 
     * @param msg
     *            message to send to log cat
     * @param thr
     *            throwable instance that causes this event
     */
    public static void i(String msg, Throwable thr) {
        if (ZalsalinConfig.DEBUG_MODE) {
            Log.i(TAG, buildMessage(msg), thr);
        }
    }

    /**
     * Send a error message
     * 
     * @param msg
     *            message to send to log cat
     */
    public static void e(String msg) {
        Log.e(TAG, buildMessage(msg));
    }

    /**
     * Send a warning message
     * 
     * @param msg
     *            message to send to log cat
     */
    public static void w(String msg) {
        Log.w(TAG, buildMessage(msg));
    }

    /**
     * Send a warning message
     * 
     * @param msg
     *            message to send to log cat
     * @param thr
     *            throwable instance that causes this event
     */
    public static void w(String msg, Throwable thr) {
        Log.w(TAG, buildMessage(msg), thr);
    }

    /**
     * Send a warning message with no log message
     * 
     * @param thr
     *            throwable instance that causes this event
     */
    public static void w(Throwable thr) {
        // Passes an empty message so only the throwable's stack trace carries the content.
        Log.w(TAG, buildMessage(""), thr);
    }

    /**
     * Send a error message
     * 
     * @param msg
     *            message to send to log cat
     * @param thr
     *            throwable instance that causes this event
     */
    public static void e(String msg, Throwable thr) {
        Log.e(TAG, buildMessage(msg), thr);
    }

    /**
     * Maps null to "" so the Log calls never receive a null message.
     */
    protected static String buildMessage(String msg) {
        return TextUtils.isEmpty(msg) ? "" : msg;
    }

    /**
     * Produces the same shape as a printed stack trace, e.g. "java.io.IOException: x\n\tat
     * A.b(A.java:1)"; causes are not included, and a null throwable throws NullPointerException.
     */
    public static String getThrowableStr(Throwable throwable) {
        StackTraceElement[] elements = throwable.getStackTrace();
        StringBuilder builder = new StringBuilder();
        builder.append(throwable.toString());
        for (StackTraceElement stackTraceElement : elements) {
            builder.append("\n\tat " + stackTraceElement.toString());
        }
        return builder.toString();
    }

}
