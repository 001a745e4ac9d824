/*
 * Builds a comment from the input row and hands it to one listener. The send button makes a text
 * comment. The record button toggles: the first click starts an AMR recording under external
 * storage, and the second stops it and sends a voice comment together with the typed text. The
 * recording uuid ties the file name to the comment uuid.
 */
package com.zalsalin.looklook.common.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.zipper.framwork.core.ZLog;

import com.zalsalin.looklook.R;
import com.zalsalin.looklook.common.gson.DiaryController;

import java.io.File;

/**
 * The comment box: a text field with a send button, and a recorder for voice comments.
 */
public class InputRecoderView extends LinearLayout implements View.OnClickListener {

	/**
	 * commenttype takes 1 for text, 2 for voice or 3 for both; localFilePath is relative to
	 * external storage, as TackView.setAudio expects for a path that does not start with http.
	 */
	public static class AudioRecoderBean {
		public String content;
		public String commenttype;
		public String commentuuid;
		public String localFilePath;
		public String playtime;
	}

	public interface OnSendListener {
		void onSend(AudioRecoderBean bean);
	}

	private Button mBtnRecorder;
	private EditText mEditInput;
	private OnSendListener mListener;
	private MediaRecorder mRecorder;
	private String mUuid;
	private long mRecordStart;
	private BroadcastReceiver mReceiver;

	public InputRecoderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.input_recoder_view, this);
		mBtnRecorder = (Button) findViewById(R.id.btn_recorder);
		mEditInput = (EditText) findViewById(R.id.edit_input);
		mBtnRecorder.setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);
	}

	public void setOnSendListener(OnSendListener listener) {
		mListener = listener;
	}

	public void setRecordBtnEnabled(boolean enabled) {
		mBtnRecorder.setEnabled(enabled);
	}

	/**
	 * Stops any recording without sending it.
	 */
	public void clearView() {
		stopRecord();
		mEditInput.setText("");
	}

	/** Stops a recording when the screen goes off; registering twice is harmless. */
	public void mRegisterReceiver() {
		if (mReceiver == null) {
			mReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					stopRecord();
				}
			};
			// Each registration is undone by mUnRegisterReceiver, which nulls the field so a later
			// call can register again.
			getContext().registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		}
	}

	public void mUnRegisterReceiver() {
		if (mReceiver != null) {
			getContext().unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_send) {
			AudioRecoderBean bean = new AudioRecoderBean();
			bean.content = mEditInput.getText().toString();
			// Text only, with a fresh uuid; the text is sent as typed, even when it is empty.
			bean.commenttype = "1";
			bean.commentuuid = DiaryController.getNextUUID();
			send(bean);
		} else if (mRecorder == null) {
			startRecord();
		} else {
			// The elapsed time is taken before stopRecord and cut to whole seconds, so 2900 ms
			// gives "2".
			String playtime = String.valueOf((SystemClock.elapsedRealtime() - mRecordStart) / 1000);
			stopRecord();
			AudioRecoderBean bean = new AudioRecoderBean();
			bean.content = mEditInput.getText().toString();
			// With no typed text the comment is voice only, "2"; text beside the recording makes
			// it "3".
			bean.commenttype = bean.content.length() == 0 ? "2" : "3";
			bean.commentuuid = mUuid;
			// The same path that startRecord wrote, without the external storage root.
			bean.localFilePath = "/looklook/audio/" + mUuid + ".amr";
			bean.playtime = playtime;
			send(bean);
		}
	}

	private void send(AudioRecoderBean bean) {
		if (mListener != null) {
			mListener.onSend(bean);
		}
	}

	private void startRecord() {
		mUuid = DiaryController.getNextUUID();
		File file = new File(Environment.getExternalStorageDirectory(), "looklook/audio/" + mUuid + ".amr");
		file.getParentFile().mkdirs();
		try {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(file.getAbsolutePath());
			mRecorder.prepare();
			mRecorder.start();
			mRecordStart = SystemClock.elapsedRealtime();
			mBtnRecorder.setText("停止");
		} catch (Exception e) {
			ZLog.e("record failed: " + e);
			stopRecord();
		}
	}

	private void stopRecord() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				ZLog.e("stop record failed: " + e);
			}
			mRecorder.release();
			mRecorder = null;
			mBtnRecorder.setText("录音");
		}
	}
}
