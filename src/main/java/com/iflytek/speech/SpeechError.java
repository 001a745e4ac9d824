/*
 * An exception that carries a numeric code, with a message text chosen by its type.
 */
package com.iflytek.speech;

/**
 * 识别错误：type 只用来选择提示文字，错误码是第二个参数
 */
public class SpeechError extends Exception {

	private final int errorCode;

	public SpeechError(int type, int code) {
		super(describe(type));
		this.errorCode = code;
	}

	public SpeechError(Exception e) {
		// Wraps another exception as type 0 ("unknown error") with code 30000 and keeps it as the
		// cause.
		this(0, 30000);
		initCause(e);
	}

	public int getErrorCode() {
		return errorCode;
	}

	private static String describe(int type) {
		switch (type) {
		case 1:
			return "no network";
		case 2:
			return "timeout";
		case 3:
			return "service error";
		case 4:
			return "recorder error";
		case 11:
			return "no match";
		case 14:
			return "network error";
		default:
			return "unknown error";
		}
	}

	@Override
	public String toString() {
		// For example, new SpeechError(3, 10129) prints "service error (10129)".
		return getMessage() + " (" + errorCode + ")";
	}
}
