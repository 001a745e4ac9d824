/*
 * Talks to the recognition server over HTTP in two layers: a static login shared by every client,
 * then one session per instance. initialize logs in and stores the login id, which sessionBegin
 * sends to open a session and obtain its sid. audioWrite, getResultStatus and finishAudio go
 * through sessionCall, which needs that sid, and sessionEnd closes the session and clears it.
 * Every request passes through call, which parses the reply's first line into Params, keeps the
 * remaining bytes in replyBody and adds the bytes sent and received to this instance's flow
 * counters.
 */
package com.iflytek.msc.recognition;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.msc.util.DebugLog;
import com.iflytek.param.ParamConstants;
import com.iflytek.param.Params;
import com.iflytek.speech.SpeechError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * 识别服务的 HTTP 客户端，服务地址取自 SpeechRecognizer 的初始化参数 server_url。
 * 每个回复以一行 k=v,k=v 开头，结果查询的回复在其后跟结果行。
 */
public class MscClient {

	/**
	 * hasResult stands for the server status "partial", resultOver for "over", and noResult for
	 * any other status, including a missing one.
	 */
	public enum ResultStatus {
		hasResult, resultOver, noResult
	}

	private static String serverUrl = null;

	private static String initParam = null;

	/**
	 * Null means not logged in, so the next initialize logs in again even with the same
	 * parameters.
	 */
	private static String loginId = null;

	/**
	 * Null while no session is open; sessionCall refuses to send anything then.
	 */
	private String sid = null;

	/**
	 * Last ret of sessionBegin, reported as the error code when a session command is tried without
	 * a session.
	 */
	private int beginRet = 0;

	/**
	 * Counts sessionBegin calls on this instance and is sent as try, so a retry after a busy reply
	 * sends try=2.
	 */
	private int tries = 0;

	private int vadStatus = 0;

	private int volume = 0;

	private boolean resultReady = false;

	private byte[] result = new byte[0];

	/**
	 * Bytes after the first line of the latest reply; each call overwrites it.
	 */
	private byte[] replyBody = new byte[0];

	private int upFlow = 0;

	private int downFlow = 0;

	public MscClient() {
	}

	/**
	 * 读取 server_url 和 appid；尚未登录或参数变化时重新登录
	 */
	public static synchronized void initialize(Context context, String param)
			throws SpeechError, IOException {
		if (loginId != null && param.equals(initParam)) {
			return;
		}
		Params params = new Params();
		params.merge(param, ParamConstants.MERGE_MODE);
		serverUrl = params.getString("server_url", "");
		// Cleared before the request, so a failed login leaves the client logged out and the next
		// initialize retries.
		loginId = null;
		// A throwaway instance is needed because call is an instance method; its flow counters are
		// discarded.
		Params reply = new MscClient().call("GET", "/login?appid=" + encode(params.getString("appid", "")), null, 0);
		checkRet(reply);
		loginId = reply.getString("loginid", null);
		initParam = param;
	}

	/**
	 * @return 0 表示会话已开始，10129 表示服务忙；其他返回值抛出 (3, ret)
	 */
	public int sessionBegin(Context context, String scene, Params config, String grammarId, boolean vad)
			throws SpeechError, IOException, InterruptedException {
		tries++;
		String grammar = TextUtils.isEmpty(grammarId) ? config.getString("grt", "") : grammarId;
		byte[] body = config.toString().getBytes("utf-8");
		Params reply = call("POST", "/ssb?loginid=" + encode(loginId) + "&scene=" + encode(scene)
				+ "&grammar=" + encode(grammar) + "&vad=" + (vad ? 1 : 0) + "&rate=16000&try=" + tries,
				body, body.length);
		// A missing or non-numeric ret becomes -1, which checkRet then rejects as (3, -1).
		beginRet = reply.getInt("ret", -1);
		// Busy is returned without reading a sid, so the caller can call sessionBegin again.
		if (beginRet == 10129) {
			return beginRet;
		}
		checkRet(reply);
		sid = reply.getString("sid", null);
		return 0;
	}

	public void audioWrite(byte[] audio, int length) throws SpeechError {
		try {
			// A SpeechError from checkRet passes through; only I/O failures become (14, 30000).
			Params reply = sessionCall("POST", "auw", audio, length);
			vadStatus = reply.getInt("ep", 0);
			volume = reply.getInt("vol", 0);
			resultReady = reply.getInt("rs", 0) == 1;
		} catch (IOException e) {
			throw new SpeechError(14, 30000);
		}
	}

	public int getVadStatus() {
		return vadStatus;
	}

	public int getVolume() {
		return volume;
	}

	public boolean isResultReady() {
		return resultReady;
	}

	public ResultStatus getResultStatus() throws SpeechError {
		String status;
		try {
			status = sessionCall("GET", "grs", null, 0).getString("rss", "none");
			// Copied straight after the call, before any later request replaces replyBody.
			result = replyBody;
		} catch (IOException e) {
			throw new SpeechError(14, 30000);
		}
		if (status.equals("partial")) {
			return ResultStatus.hasResult;
		}
		return status.equals("over") ? ResultStatus.resultOver : ResultStatus.noResult;
	}

	public byte[] getResult() {
		return result;
	}

	public void finishAudio() throws SpeechError, IOException, InterruptedException {
		// Unlike audioWrite, an I/O failure here propagates as IOException.
		sessionCall("POST", "aue", null, 0);
	}

	/**
	 * 结束打开着的会话；不抛出任何异常
	 */
	public void sessionEnd(String hints) {
		if (sid == null) {
			return;
		}
		try {
			call("POST", "/sse?sid=" + encode(sid) + "&hints=" + encode(hints), null, 0);
		} catch (Exception e) {
			DebugLog.log("sessionEnd failed: " + e);
		}
		sid = null;
	}

	public int getIntParam(String key) {
		if ("upflow".equals(key)) {
			return upFlow;
		}
		return "downflow".equals(key) ? downFlow : 0;
	}

	public String getStringParam(String key) {
		if ("loginid".equals(key)) {
			return loginId;
		}
		return "sid".equals(key) ? sid : null;
	}

	private Params sessionCall(String method, String command, byte[] body, int length)
			throws SpeechError, IOException {
		if (sid == null) {
			// For example, after sessionBegin returned 10129 this throws SpeechError(3, 10129).
			throw new SpeechError(3, beginRet);
		}
		Params reply = call(method, "/" + command + "?sid=" + encode(sid), body, length);
		checkRet(reply);
		return reply;
	}

	private static void checkRet(Params reply) throws SpeechError {
		int ret = reply.getInt("ret", -1);
		if (ret != 0) {
			throw new SpeechError(3, ret);
		}
	}

	/**
	 * 发出一个请求，返回回复的第一行；其后的内容留在 replyBody
	 */
	private Params call(String method, String path, byte[] body, int length) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
		connection.setRequestMethod(method);
		// Connecting and reading each have a 10-second limit.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		if (body != null) {
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(body, 0, length);
			out.close();
			upFlow += length;
		}
		// The whole reply is read before parsing; an HTTP error status makes getInputStream throw
		// an IOException.
		byte[] reply = readAll(connection.getInputStream());
		downFlow += reply.length;
		int end = 0;
		// Finds the first newline, for example end = 14 for "ret=0,rss=over\nABC", leaving "ABC"
		// as replyBody.
		while (end < reply.length && reply[end] != '\n') {
			end++;
		}
		// With no newline, end equals the length and min keeps the start in range, giving an empty
		// body.
		replyBody = Arrays.copyOfRange(reply, Math.min(end + 1, reply.length), reply.length);
		Params params = new Params();
		params.merge(new String(reply, 0, end, "utf-8"), ParamConstants.MERGE_MODE);
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static String encode(String value) throws IOException {
		// Null is sent as an empty value.
		return URLEncoder.encode(value == null ? "" : value, "utf-8");
	}
}
