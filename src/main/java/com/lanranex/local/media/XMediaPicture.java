/*
 * Restricts a recorder to still capture. start, pause, resume, stop and getStatus do nothing and
 * return 0, and pause/resume is reported as unsupported. takePicture uses the parent's capture in
 * DEF_PHOTO_COMMON mode and mCamLayer in every other mode.
 */
package com.lanranex.local.media;

import android.content.Context;
import android.hardware.Camera;

import effect.EffectType;
import effect.XEffects;

public class XMediaPicture extends XMediaRecorder {

	public XMediaPicture(Context context, XEffects xePlayer, XMediaRecorderInfoListener listener, EffectType.CamaraMode mode) {
		super(context, xePlayer, listener, mode, false);
	}

	@Override
	public int start(String folderPath, String name) {
		return 0;
	}
	
	@Override
	public boolean isSupportPauseAndResume() {
		return false;
	}

	@Override
	public int pause() {
		return 0;
	}

	@Override
	public int resume() {
		return 0;
	}

	@Override
	public int stop() {
		return 0;
	}

	@Override
	public int getStatus() {
		return 0;
	}
	
	@Override
	public void takePicture(Camera.PictureCallback jpegCallback) {
		if (mCameraMode == EffectType.CamaraMode.DEF_PHOTO_COMMON) {
			super.takePicture(jpegCallback);
		} else {
			mCamLayer.takePicture(jpegCallback);
		}
	}
}
