/*
 * Receives the events of a recognition session: start and end of speech, volume, result batches,
 * and the session's end or cancellation.
 */
package com.iflytek.speech;

import java.util.ArrayList;

/**
 * 识别回调，在会话线程上调用；onEnd(null) 表示成功
 */
public interface RecognizerListener {

	void onBeginOfSpeech();

	void onVolumeChanged(int volume);

	void onEndOfSpeech();

	void onResults(ArrayList<RecognizerResult> results, boolean isLast);

	void onEnd(SpeechError error);

	void onCancel();
}
