/*
 * Holds one process-wide recognizer with its init parameter string. Each createRecognizer call
 * replaces the one before, and getRecognizer returns null until the first call.
 */
package com.iflytek.speech;

/**
 * 识别器的全局配置；任何识别开始前必须先 createRecognizer
 */
public class SpeechRecognizer {

	private static SpeechRecognizer recognizer = null;

	private final String initParam;

	private SpeechRecognizer(String initParam) {
		this.initParam = initParam;
	}

	/**
	 * @param initParam appid=<id>,server_url=http://host:port
	 */
	public static synchronized SpeechRecognizer createRecognizer(String initParam) {
		recognizer = new SpeechRecognizer(initParam);
		return recognizer;
	}

	public static synchronized SpeechRecognizer getRecognizer() {
		return recognizer;
	}

	public String getInitParam() {
		return initParam;
	}
}
