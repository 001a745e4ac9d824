/*
 * Runs one speech recognition session as a state machine driven by the session loop. runStep
 * dispatches on status: connect moves init to start, startSession moves start to recording, then
 * processRecording, finishRecording and waitForResult follow. Audio reaches audioQueue through
 * appendAudio and the recorder callback, and each step polls one chunk, moves it to sentAudio and
 * writes it to the client. Client results become RecognizerResult lists for the listener. A final
 * result, cancel or error sets exiting, after which finish closes the client session, records
 * stats and calls onEnd or onCancel.
 */
package com.iflytek.msc.recognition;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.iflytek.msc.session.Session;
import com.iflytek.msc.util.ApiTracer;
import com.iflytek.msc.util.ByteUtil;
import com.iflytek.msc.util.DebugLog;
import com.iflytek.msc.util.NetworkUtil;
import com.iflytek.msc.util.ResultParser;
import com.iflytek.param.ParamUtils;
import com.iflytek.record.PcmRecorder;
import com.iflytek.speech.RecognizerListener;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SpeechRecognizer;
import com.iflytek.stats.StatLog;
import com.iflytek.stats.StatReporter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Recognizer extends Session implements PcmRecorder.Listener {

	/**
	 * Static counters filled from the client in finish, so they hold the values of the most
	 * recently finished session of any instance.
	 */
	public static int upFlow = 0;
	public static int downFlow = 0;

	/**
	 * Set by startListening on the caller's thread and read on the loop thread when the loop runs
	 * in its own thread.
	 */
	protected volatile RecognizerListener listener = null;

	/**
	 * Elapsed-realtime stamp of recording start; processRecording ends speech once the time since
	 * this stamp exceeds speechTimeout.
	 */
	protected long recordStartTime = 0L;

	/**
	 * Wall-clock time of the previous chunk write; starting at 0 means the first write never
	 * triggers the throttle sleep.
	 */
	private long lastWriteTime = 0;

	/**
	 * Set by loadConfig from the scene; it picks the default speechTimeout and is passed to every
	 * sessionBegin call.
	 */
	protected boolean vadEnabled = true;

	protected MscClient mscClient = new MscClient();

	protected PcmRecorder recorder = null;

	protected String scene = null;

	protected String grammarId = null;

	/**
	 * Chunks waiting to be written, filled by appendAudio and drained one chunk per step by
	 * writeNextChunk.
	 */
	protected ConcurrentLinkedQueue<byte[]> audioQueue = null;

	/**
	 * Every chunk already taken from audioQueue, kept in order; drainAudio returns this queue.
	 */
	protected ConcurrentLinkedQueue<byte[]> sentAudio = null;

	/**
	 * Decoded result strings; finish treats an empty list as no result when asr_nme is set.
	 */
	protected ArrayList<String> results = null;

	/**
	 * Both queues start empty and are filled later through appendAudio or the recorder callback.
	 */
	public Recognizer(Context context) {
		super(context);
		this.audioQueue = new ConcurrentLinkedQueue<byte[]>();
		this.sentAudio = new ConcurrentLinkedQueue<byte[]>();
		this.results = new ArrayList<String>();
	}

	/**
	 * Keeps the caller's queue object, so chunks the caller adds after construction are still
	 * written by the loop.
	 */
	public Recognizer(ConcurrentLinkedQueue<byte[]> audioQueue, Context context) {
		super(context);
		this.sentAudio = new ConcurrentLinkedQueue<byte[]>();
		this.audioQueue = audioQueue;
		this.results = new ArrayList<String>();
	}

	/**
	 * The audio argument must not be null, because its length is read before splitting.
	 */
	public Recognizer(byte[] audio, Context context) {
		super(context);

		this.sentAudio = new ConcurrentLinkedQueue<byte[]>();
		this.audioQueue = new ConcurrentLinkedQueue<byte[]>();
		this.results = new ArrayList<String>();

		// 按 5120 字节分块放入待发送队列
		ArrayList<byte[]> chunks = ByteUtil.split(audio, 0, audio.length, 5120);
		// Chunks are queued in list order, so the client receives the audio in its original
		// sequence.
		for (int i = 0; i < chunks.size(); i++)
			this.audioQueue.add(chunks.get(i));
	}

	/**
	 * Called once the client reports a result. It stores the UTF-8 text, then resets statusTime so
	 * the resultTimeout check in waitForResult counts from this response. Grammar sessions get the
	 * whole result list at once; other sessions get one parsed result.
	 */
	private void fetchResult(boolean isLast) throws SpeechError,
			UnsupportedEncodingException {

		ApiTracer.trace("QISRGetResult", null);
		StatLog.get("asr").addPoint("rsp");

		this.statusTime = SystemClock.elapsedRealtime();

		if ((this.mscClient.getResult() != null) && (this.mscClient.getResult().length > 0)) {
			this.results.add(new String(this.mscClient.getResult(), "utf-8"));
		}

		if (hasGrammar()) {
			deliverFinalResults();
		} else {
			deliverResult(isLast);
		}
	}

	/**
	 * hasResult delivers a result that is not the last, and resultOver delivers the last one. Any
	 * other status does nothing, so processRecording and waitForResult simply poll again on a
	 * later step.
	 */
	private void dispatchResult() throws SpeechError,
			UnsupportedEncodingException {

		MscClient.ResultStatus resultStatus = this.mscClient.getResultStatus();

		switch (resultStatus) {
		case hasResult:
			fetchResult(false);
			break;
		case resultOver:
			fetchResult(true);

			break;
		default:
		}

	}

	/**
	 * Decides between the grammar path (deliverFinalResults, which always ends the session after
	 * one delivery) and the incremental path.
	 */
	private boolean hasGrammar() {
		return (!TextUtils.isEmpty(this.grammarId))
				|| (getConfig().contains("grt"));
	}

	/**
	 * Nulling the field makes repeated calls from finishRecording, waitForResult and finish
	 * harmless no-ops.
	 */
	private void releaseRecorder() {
		if (this.recorder != null) {
			this.recorder.stopRecording();
			this.recorder = null;
		}
	}

	/**
	 * The cancel event is logged only for an active session. After stopping the microphone,
	 * super.cancel sets cancelled and exiting, so the loop leaves and finish reports onCancel
	 * instead of onEnd.
	 */
	@Override
	public void cancel() {

		if ((getStatus() != Status.exited)
				&& (getStatus() != Status.exiting)
				&& (getStatus() != Status.idle)) {

			StatLog.get("asr").addEvent("asr.cancel");

		}

		// Read once: the session thread may release the recorder meanwhile.
		PcmRecorder recorder = this.recorder;
		if (recorder != null) {
			recorder.stopRecording();
		}

		super.cancel();
	}

	/**
	 * Recorder error callback: the error is kept so that finish passes it to onEnd, and exit is
	 * requested so the loop stops after its current step.
	 */
	@Override
	public void onError(SpeechError error) {
		this.error = error;
		requestExit();
	}

	/**
	 * Scene, config and grammar id must be set before startLoop, because the runner calls
	 * loadConfig, which reads the scene and config. With neither a scene nor a grammar id, the
	 * scene falls back to sms.
	 */
	public synchronized void startListening(String scene,
			String params, String grammarId, RecognizerListener listener) {

		StatLog.getInstance().beginSession("asr", params);

		this.listener = listener;

		if (TextUtils.isEmpty(scene) && TextUtils.isEmpty(grammarId)) {
			this.scene = "sms";
		} else {
			this.scene = scene;
		}

		mergeConfig(params);

		this.grammarId = grammarId;
		
		DebugLog.log("startListening called");

		startLoop();
	}

	/**
	 * It is final when isLast is set, when the parser's endFlag is set, or when semantic entries
	 * were parsed. For example, a hasResult response with semanteme entries still ends the
	 * session. The listener is skipped once exiting, but a final result still requests exit.
	 */
	public void deliverResult(boolean isLast) throws SpeechError,
			UnsupportedEncodingException {

		DebugLog.log("msc result time:" + System.currentTimeMillis());

		RecognizerResult result = new RecognizerResult();
		result.text = ResultParser.getText(mscClient.getResult(), "utf-8");
		ResultParser.parse(result, mscClient.getResult(), "utf-8");

		boolean isFinal = (isLast)
				|| (ResultParser.endFlag)
				|| (result.semanteme.size() > 0);
		
		if (this.listener != null && this.status != Status.exiting) {
			if (!this.plainResult) {
				ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
				results.add(result);
				this.listener.onResults(results, isFinal);
			} else {
				ArrayList<RecognizerResult> results = buildResults();
				this.listener.onResults(results, isFinal);
			}
		}

		if (isFinal) {
			requestExit();
		}

	}

	/**
	 * Dropping null and empty buffers guarantees that every queued chunk has data to pass to
	 * audioWrite.
	 */
	public void appendAudio(byte[] audio) {
		if ((audio == null) || (audio.length == 0)) {
			return;
		}

		this.audioQueue.add(audio);
	}

	/**
	 * Only the volume is forwarded, and nothing is sent once the session is exiting.
	 */
	public void notifyVolume(byte[] audio, int volume) {
		if ((this.listener != null) && (this.status != Status.exiting))
			this.listener.onVolumeChanged(volume);
	}

	/**
	 * Empty reads and audio arriving after exit is requested are ignored. The slice is copied into
	 * its own array so the queued chunk holds exactly length bytes, independent of the caller's
	 * buffer.
	 */
	@Override
	public void onRecordBuffer(byte[] audio, int offset, int length) {
		if ((length <= 0)
				|| (this.status == Status.exiting)) {
			return;
		}

		byte[] copy = new byte[length];
		System.arraycopy(audio, offset, copy, 0, length);

		appendAudio(copy);

	}

	/**
	 * When isLast is set, the client VAD status is read: 1 logs a begin point, 3 logs an end point
	 * and stops recording through endOfSpeech, and any other value reports volume. Both callers in
	 * this class pass true, so the VAD status is checked after every chunk.
	 */
	protected void writeAudio(byte[] audio, boolean isLast)
			throws SpeechError {

		ApiTracer.trace("QISRAudioWrite", "" + audio.length);

		this.mscClient.audioWrite(audio, audio.length);

		if (isLast) {
			int vadStatus = this.mscClient.getVadStatus();
			if (vadStatus == 1)
				StatLog.get("asr").addPoint("asr.bos");

			if (vadStatus == 3) {

				StatLog.get("asr").addPoint("asr.eos");

				this.endOfSpeech();

			} else {

				int volume = this.mscClient.getVolume();

				DebugLog.log("QISRAudioWrite volume:" + volume);

				notifyVolume(audio, volume);

			}
		}
	}

	/**
	 * Returns false on an empty queue so callers can sleep or finish; otherwise the chunk moves to
	 * sentAudio before it is written. Throttle example: writes at t=100 and t=110 ms with more
	 * chunks queued cause a 45 ms sleep. lastWriteTime keeps the time taken before that sleep.
	 */
	public boolean writeNextChunk(boolean isLast)
			throws SpeechError, InterruptedException {
		boolean success = false;

		if (this.audioQueue.size() == 0) {
			success = false;
		} else {
			byte[] audio = audioQueue.poll();
			sentAudio.add(audio);
			writeAudio(audio, isLast);
			long now = System.currentTimeMillis();
			// 连续写入过快且仍有数据时稍作等待
			if ((now - this.lastWriteTime < 20L)
					&& (this.audioQueue.size() > 0)) {
				Thread.sleep(45L);
			}

			this.lastWriteTime = now;

			success = true;
		}
		return success;
	}

	/**
	 * Each handler advances the status itself. idle, exiting and exited run no handler, and
	 * SessionRunner keeps calling this method until exiting, exited or cancel.
	 */
	@Override
	protected void runStep() throws Exception {

		if (this.status == Status.init)
			connect();
		else if (this.status == Status.start)
			startSession();
		else if (this.status == Status.recording)
			processRecording();
		else if (this.status == Status.stoprecord)
			finishRecording();
		else if (this.status == Status.waitresult) {
			waitForResult();
		}
		super.runStep();
	}

	/**
	 * Called from SessionRunner's finally block after the loop ends or throws. The client is
	 * closed with reason cancel first, then error, then success. The error code reaches stats
	 * before super.finish marks exited, and the listener is told afterwards.
	 */
	@Override
	protected void finish() {
		DebugLog.log("onSessionEnd");

		releaseRecorder();

		upFlow = this.mscClient.getIntParam("upflow");
		downFlow = this.mscClient.getIntParam("downflow");

		String loginID = this.mscClient.getStringParam("loginid");
		StatLog.get("asr").put("lgid", loginID);

		String sid = this.mscClient.getStringParam("sid");
		StatLog.get("asr").put("sid", sid);

		// With asr_nme true, a session that ends with no results and no error is reported as an
		// error instead of a silent end.
		if ((this.results.size() <= 0)
				&& (this.error == null)
				&& (getConfig().getBoolean("asr_nme", false))) {
			this.error = new SpeechError(11, 10118);
		}

		ApiTracer.trace("QISRSessionEnd", null);

		if (cancelled) {
			this.mscClient.sessionEnd("user abort");
		}else if(error != null){
			this.mscClient.sessionEnd("error" + error.getErrorCode());
		} else {
			this.mscClient.sessionEnd("success");
		}

		if (this.error != null) {
			StatLog.get("asr").setErrorCode(this.error.getErrorCode());
		}
		super.finish();

		StatLog.get("asr").addPoint("end");

		if (this.listener != null) {
			if (cancelled) {
				DebugLog.log("RecognizerListener#onCancel");
				this.listener.onCancel();
			} else {
				DebugLog.log("RecognizerListener#onEnd");
				this.listener.onEnd(this.error);
			}
		}

		StatLog
				.getInstance()
				.endSession(this.context, this.error == null);

		StatReporter.getInstance().report(this.context);
	}

	/**
	 * The default is 30000 ms for VAD scenes and 20000 ms otherwise, and speech_timeout overrides
	 * both. For example, speech_timeout=5000 ends recording after 5 s. super.loadConfig then reads
	 * timeout and plr.
	 */
	@Override
	protected void loadConfig() {

		this.vadEnabled = ParamUtils.isVadScene(this.scene);

		if (vadEnabled) {
			this.speechTimeout = 30 * 1000;
		} else {
			this.speechTimeout = 20 * 1000;
		}

		this.speechTimeout = getConfig().getInt("speech_timeout", this.speechTimeout);
		DebugLog.log("mSpeechTimeOut=" + this.speechTimeout);

		super.loadConfig();
	}

	/**
	 * The recorder starts before sessionBegin, so audio captured while the session opens is
	 * already queued when recording begins.
	 */
	void startSession() throws SpeechError, IOException,
			InterruptedException {

		DebugLog.log("start  record");

		this.recorder = new PcmRecorder(SpeechConfig
				.getSampleRate(), SpeechConfig.getRecordInterval());

		if (this.status != Status.exiting) {
			this.recorder.startRecording(this);
		}

		this.recordStartTime = SystemClock.elapsedRealtime();

		long start = System.currentTimeMillis();

		ApiTracer.trace("QISRSessionBegin", null);

		// 返回 10129 时重试，最多等待 800ms
		int ret = this.mscClient.sessionBegin(this.context,
				this.scene, getConfig(), this.grammarId, this.vadEnabled);
		// The loop also ends when status leaves start, for example when cancel sets exiting. In
		// that case the setStatus below has no effect, since exiting only accepts exited.
		while ((ret == 10129) && (this.status == Status.start)) {
			long now = System.currentTimeMillis();
			if (now - start < 800L) {
				Thread.sleep(10L);
			} else {
				throw new SpeechError(30000, 10129);
			}
			ret = this.mscClient.sessionBegin(this.context, this.scene,
					getConfig(), this.grammarId, this.vadEnabled);
		}

		setStatus(Status.recording);
		if ((this.status != Status.exiting)
				&& (this.listener != null))
			this.listener.onBeginOfSpeech();
	}

	/**
	 * Valid only in the recording state; otherwise it returns false, which StreamRecognizer
	 * records. Moving to stoprecord makes the next step flush the remaining queue.
	 */
	public synchronized boolean stopRecording() {
		boolean ret = true;

		if (this.status != Status.recording) {
			DebugLog.log("stopRecognize fail  status is :" + this.status);
			ret = false;
		} else {
			if (this.recorder != null) {
				this.recorder.stopRecording();
			}
			setStatus(Status.stoprecord);

		}
		return ret;
	}

	/**
	 * Fires onEndOfSpeech only while recording, so repeated VAD or timeout triggers notify the
	 * listener once.
	 */
	public void endOfSpeech() {
		if (Status.recording == this.status) {
			stopRecording();
			if (this.listener != null)
				this.listener.onEndOfSpeech();
		}
	}

	/**
	 * Moves every unsent chunk into sentAudio and returns that same queue object, not a new one.
	 */
	public ConcurrentLinkedQueue<byte[]> drainAudio() {
		byte[] audio = null;
		while ((audio = this.audioQueue.poll()) != null) {
			this.sentAudio.add(audio);
		}
		return this.sentAudio;
	}

	/**
	 * Plain mode: the list holds one result with the whole UTF-8 response, or is empty when the
	 * client has no result.
	 */
	public ArrayList<RecognizerResult> buildResults() {
		ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
		try {
			RecognizerResult result = new RecognizerResult();
			if (this.mscClient.getResult() != null) {
				result.text = new String(this.mscClient.getResult(), "utf-8");
				results.add(result);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return results;
	}

	/**
	 * The result list is parsed with the local or non-local parser, depending on the engine, and
	 * is always marked final. Exit is requested even when the listener is skipped.
	 */
	public void deliverFinalResults() throws SpeechError,
			UnsupportedEncodingException {
		if ((this.listener != null) && (this.status != Status.exiting)) {
			if (!this.plainResult) {
				ArrayList<RecognizerResult> results = null ;
				if (!ParamUtils.isLocalEngine(getConfig())) {

					results = ResultParser.parseList(this.mscClient.getResult(), "utf-8");
				} else {
					results = ResultParser.parseLocalList(this.mscClient.getResult(), "utf-8");
				}

				this.listener.onResults(results, true);
			} else {
				ArrayList<RecognizerResult> results = buildResults();
				this.listener.onResults(results, true);
			}
		}

		requestExit();
	}

	/**
	 * The network is checked only for non-local engines; the client is then initialized with the
	 * recognizer's init parameters before moving from init to start.
	 */
	void connect() throws SpeechError, IOException {
		DebugLog.log("start connecting");

		if (!ParamUtils.isLocalEngine(getConfig())) {
			NetworkUtil.checkNetwork(this.context);
		}

		MscClient.initialize(this.context, SpeechRecognizer
				.getRecognizer().getInitParam());

		setStatus(Status.start);

	}

	/**
	 * Writes one chunk per step and polls for a result only after a successful write; an empty
	 * queue costs a 20 ms sleep. The timeout ends speech even without a VAD end, for example after
	 * 30000 ms in a VAD scene with no override.
	 */
	void processRecording() throws SpeechError, IOException,
			InterruptedException {
		if (writeNextChunk(true)) {
			if (this.mscClient.isResultReady())
				dispatchResult();
		} else {
			Thread.sleep(20L);
		}
		long dt = SystemClock.elapsedRealtime() - this.recordStartTime;

		if (dt > this.speechTimeout)
			endOfSpeech();
	}

	/**
	 * Flushes one queued chunk per step; only when the queue is empty does it signal end of audio
	 * and move to waitresult.
	 */
	void finishRecording() throws SpeechError, IOException,
			InterruptedException {

		releaseRecorder();
		if (!writeNextChunk(true)) {
			this.mscClient.finishAudio();

			setStatus(Status.waitresult);
		}

	}

	/**
	 * Polls every 10 ms until a result sets exiting. statusTime is reset by setStatus and by each
	 * fetchResult, so the timeout (20000 ms by default) counts from the last change and throws a
	 * SpeechError that ends the loop.
	 */
	void waitForResult() throws SpeechError, InterruptedException,
			UnsupportedEncodingException {
		releaseRecorder();
		dispatchResult();
		if (this.status == Status.waitresult) {
			Thread.sleep(10L);
		}
		checkTimeout(this.statusTime, this.resultTimeout);
	}
}
