/*
 * Fixed recording settings, which PcmRecorder turns into reads of 1280 bytes.
 */
package com.iflytek.speech;

public class SpeechConfig {

	/** 录音采样率（Hz） */
	public static int getSampleRate() {
		return 16000;
	}

	/** 每次读取录音的时长（毫秒） */
	public static int getRecordInterval() {
		return 40;
	}
}
