/*
 * Records camera video to a file with Android's MediaRecorder, using the camera, rotation, surface
 * and parameters from a CamLayerInterface. The expected order is setVideoMode, which picks the
 * frame size, frame rate and possibly a CamcorderProfile and pushes them into the camera
 * parameters; then prepare, which unlocks the camera and configures the recorder; then start,
 * optional pause and resume, and stop. mStatus gates each step, and the uptime fields track
 * elapsed recording time without pauses. A one-shot preview callback separately turns one preview
 * frame into RGBA bytes for a picture callback.
 */
package com.lanranex.local;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import com.lanranex.utils.CameraHolder;
import com.lanranex.utils.JavaReflect;
import com.lanranex.utils.XUtils;

import effect.CamLayerInterface;
import effect.EffectType;
import effect.XEffectJniUtils;
import effect.XMediaRecorderInterface;

import java.io.File;
import java.util.List;

/**
 * Registers itself with each prepared recorder as both its info and error listener, so duration
 * and size limits and unknown errors end the recording through stop.
 */
public  class AMediaRecorder implements XMediaRecorderInterface,MediaRecorder.OnInfoListener,MediaRecorder.OnErrorListener {

    private static final String TAG = "ZC_JAVA_AMediaRecorder";
    /**
     * Gates the verbose Log.v and Log.i traces in every method; errors are logged regardless.
     */
    private static boolean DEBUG = XEffectJniUtils.OPEN_DEBUG;

    public AMediaRecorder(CamLayerInterface camLayerInterface) {
        mCamLayerInterface = camLayerInterface;
        mStatus = STATUS_UNKNOW;
    }

    private CamLayerInterface mCamLayerInterface;
    // 0: uninitialized, 2: prepared, 3: recording, 4: stopped, 5: paused
    private int mStatus = STATUS_UNKNOW;
    /**
     * True while this object holds the camera lock. prepare clears it after Camera.unlock, and
     * releaseMediaRecorder calls lock only when it is false, so the camera is never relocked
     * twice.
     */
    private boolean mCameraLock = true;
    private MediaRecorder mMediaRecorder;
    private CamcorderProfile mProfile = null;
    private EffectType.CamaraMode mMode = EffectType.CamaraMode.DEF_VIDEO_HEIGHT;
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Used as the recorder frame rate in the non-profile branch of prepare and as the preview
     * frame rate; setVideoMode resets it to 30 and replaces it with the profile rate in
     * DEF_VIDEO_HEIGHT mode.
     */
    private int mPreviewFrameRate = 30;
    private int mMaxDuration = 600;
    /**
     * All four hold SystemClock.uptimeMillis values or differences of them; mPauseTime is 0
     * whenever not paused.
     */
    private long mStartTime,mPauseTime,mPauseTotalTime,mRecordingTime;
    private String mPath;
    private OnInfoListener<AMediaRecorder> mOnInfoListener;
    private Camera.PictureCallback mJpegCallback;

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    public int prepare(String path) {
        // Returns -1 on any refused or failed call and 0 on success. The already-initialised
        // branch also returns 0 without creating a new recorder.
        int state = -1;
        if (DEBUG) {
            Log.v(TAG,"[prepare] mStatus" + mStatus + ",mMode:" + mMode);
        }
        if (mCamLayerInterface == null) {
            Log.e(TAG,"mCamLayerInterface is null");
        } else if (mCamLayerInterface.getCamera() == null) {
            Log.e(TAG,"camera is null");
        }else if (mStatus != STATUS_UNKNOW) {
            Log.e(TAG,"mMediaRecorder already prepare");
        }else if (mMediaRecorder != null){
            Log.e(TAG,"mMediaRecorder already init");
            state = 0;
        }else if (mMode == EffectType.CamaraMode.DEF_VIDEO_HEIGHT && mProfile == null){
            Log.e(TAG,"setVideoMode must set the profile first");
        }else {
            mMediaRecorder = new MediaRecorder();
            try {
                // The camera must be unlocked before MediaRecorder.setCamera can use it; clearing
                // mCameraLock right after lets the catch path relock it.
                mCamLayerInterface.getCamera().unlock();
                mCameraLock = false;
                mMediaRecorder.setCamera(mCamLayerInterface.getCamera());
                // Audio and video sources are set before setProfile or setOutputFormat, the order
                // MediaRecorder requires for its configuration calls.
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                // This branch needs mProfile, which only setVideoMode sets for DEF_VIDEO_HEIGHT;
                // prepare refuses this mode above until it is set.
                if (mMode == EffectType.CamaraMode.DEF_VIDEO_HEIGHT) {
                    Log.i(TAG,"audioBitRate:" + mProfile.audioBitRate + ",audioChannels:" + mProfile.audioChannels + ",audioCodec:" + mProfile.audioCodec
                            + ",audioSampleRate:" + mProfile.audioSampleRate + ",fileFormat:" + mProfile.fileFormat
                            + ",quality:" + mProfile.quality + ",videoBitRate:" + mProfile.videoBitRate + ",videoCodec:" + mProfile.videoCodec
                            + ",videoFrameHeight:" + mProfile.videoFrameHeight + ",videoFrameRate:" + mProfile.videoFrameRate + ",videoFrameWidth:" + mProfile.videoFrameWidth
                            +",duration:" + mProfile.duration);
                    mMediaRecorder.setProfile(mProfile);
                }else {
                    // Manual configuration for the other modes: MPEG-4 with AAC and H.264, stereo
                    // 44.1 kHz audio, 1*1024*1024 = 1,048,576 bps video, 128*1024 = 131,072 bps
                    // audio, at the size chosen in setVideoMode.
                    mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264); // H264
                    mMediaRecorder.setVideoFrameRate(mPreviewFrameRate);
                    mMediaRecorder.setAudioChannels(2);
                    mMediaRecorder.setVideoEncodingBitRate(1*1024*1024);
                    mMediaRecorder.setAudioEncodingBitRate(128*1024);
                    mMediaRecorder.setAudioSamplingRate(44100);
                    mMediaRecorder.setVideoSize(mWidth,mHeight);
                }
                mMediaRecorder.setOutputFile(path);
                // Writes the camera rotation as an orientation hint in the file, so players rotate
                // the video rather than the frames being rotated.
                mMediaRecorder.setOrientationHint(mCamLayerInterface.getCameraRotation());
                mMediaRecorder.setPreviewDisplay(mCamLayerInterface.getSurfaceView().getHolder().getSurface());
                mMediaRecorder.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                // A failed set-up or prepare may leave a partial file at the path; it is removed and
                // the camera is relocked through releaseMediaRecorder, returning -1.
                deleteFile(path);
                releaseMediaRecorder();
                return state;
            }
            // Listeners are attached only after a successful prepare, and the path is stored for
            // stop, onError and the start callback.
            mMediaRecorder.setOnErrorListener(this);
            mMediaRecorder.setOnInfoListener(this);
            mPath = path;
            mStatus = STATUS_PREPARE;
            state = 0;
        }
        return state;
    }

    /**
     * A missing file is silently skipped, and the result of delete is not checked.
     */
    private void deleteFile(String path) {
        Log.i(TAG,"[deleteFile] filePath:" + path);
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Releases the recorder if present, relocks the camera if this object unlocked it, and always
     * resets mStatus to STATUS_UNKNOW. A repeated call finds nothing to release but still resets
     * the status.
     */
    private void releaseMediaRecorder() {
        if (DEBUG) {
            Log.v(TAG,"[releaseMediaRecorder] mStatus" + mStatus);
        }
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mCamLayerInterface != null && mCamLayerInterface.getCamera() != null && !mCameraLock) {
            mCamLayerInterface.getCamera().lock();
            mCameraLock = true;
        }
        mStatus = STATUS_UNKNOW;
    }

    public int start() {
        // Returns -1 without a prepared recorder or when the status is neither prepared nor
        // stopped. A failed MediaRecorder.start tears everything down through
        // releaseMediaRecorder.
        int state = -1;
        if (DEBUG) {
            Log.v(TAG,"[start] mStatus" + mStatus);
        }
        if(mMediaRecorder == null) {
            Log.e(TAG,"mediarecorder not initialize");
        } else if (mStatus != STATUS_PREPARE && mStatus != STATUS_STOP){
            Log.e(TAG,"mMediaRecorder already start");
        }else {
            try {
                mMediaRecorder.start();
            } catch (Exception e) {
                e.printStackTrace();
                releaseMediaRecorder();
                return state;
            }
            // The listener hears of the start before the timing fields are reset; it receives the
            // output path set in prepare.
            if (mOnInfoListener != null) {
                mOnInfoListener.onStartRecorder(this,mPath);
            }
            mPauseTotalTime = 0;
            mPauseTime = 0;
            mRecordingTime = 0;
            // The baseline for getRecordingTime; pause totals start from zero for each recording.
            mStartTime = SystemClock.uptimeMillis();
            mStatus = STATUS_RECORDING;
            state = 0;
        }
        return state;
    }

    @Override
    public boolean isSupportPauseAndResume() {
        // isExistingRecorder is true when a recorder already exists; in that case it is reused
        // and not released below.
        MediaRecorder mediaRecorder;
        boolean isExistingRecorder = false;
        if (mMediaRecorder != null) {
            isExistingRecorder = true;
            mediaRecorder = mMediaRecorder;
        }else {
            mediaRecorder = new MediaRecorder();
        }
        // Support is detected by looking up pause and resume methods on the recorder instance
        // through XUtils rather than by platform level.
        boolean isHavePauseMethod = XUtils.isFindMethodName(mediaRecorder,"pause");
        boolean isHaveResumeMethod = XUtils.isFindMethodName(mediaRecorder,"resume");
        if (!isExistingRecorder) {
            mediaRecorder.release();
        }
        return isHavePauseMethod && isHaveResumeMethod;
    }

    @Override
    public int pause() throws Exception {
        int state = -1;
        if (DEBUG) {
            Log.v(TAG,"[pause] mStatus" + mStatus);
        }
        // Pause is allowed only from STATUS_RECORDING; the reflective call's false result leaves
        // the status unchanged and returns -1.
        if(mStatus != STATUS_RECORDING) {
            Log.e(TAG,"mMediaRecorder must recording");
        } else{
            boolean isSuccess = XUtils.callPauseAndResumeMethodByName(mMediaRecorder,"pause");
            if (!isSuccess) {
                Log.e(TAG,"mMediaRecorder pause failed");
            }else {
                if (mOnInfoListener != null) {
                    mOnInfoListener.onPauseRecorder(this);
                }
                // A non-zero mPauseTime marks an open pause, which getRecordingTime subtracts
                // until resume closes it.
                mPauseTime = SystemClock.uptimeMillis();
                mStatus = STATUS_PAUSE;
                state = 0;
            }
        }
        return state;
    }

    @Override
    public int resume() throws Exception {
        int state = -1;
        if (DEBUG) {
            Log.v(TAG,"[resume] mStatus" + mStatus);
        }
        if(mStatus != STATUS_PAUSE) {
            Log.e(TAG,"mMediaRecorder must paused");
        } else{
            boolean isSuccess = XUtils.callPauseAndResumeMethodByName(mMediaRecorder,"resume");
            if (!isSuccess) {
                Log.e(TAG,"mMediaRecorder resume failed");
            }else {
                if (mOnInfoListener != null) {
                    mOnInfoListener.onResumeRecorder(this);
                }
                // Adds the length of the pause just ended; for example, paused at 15000 and
                // resumed at 17000 adds 2000 ms to the total.
                mPauseTotalTime = mPauseTotalTime + (SystemClock.uptimeMillis() - mPauseTime);
                mPauseTime = 0;
                mStatus = STATUS_RECORDING;
                state = 0;
            }
        }
        return state;
    }

    public int stop(){
        // Accepts a recorder that is recording or paused and returns 0 once the recorder is
        // stopped and released.
        int state = -1;
        if (DEBUG) {
            Log.v(TAG,"[stop] mStatus" + mStatus);
        }
        if(mMediaRecorder == null) {
            Log.e(TAG,"mediarecorder not initialize");
        }else if (mStatus != STATUS_RECORDING && mStatus != STATUS_PAUSE) {
            Log.e(TAG,"mMediaRecorder already start");
        }else {
            // Detaching the listeners first stops onInfo or onError from calling stop again while
            // this stop is in progress.
            mMediaRecorder.setOnErrorListener(null);
            mMediaRecorder.setOnInfoListener(null);
            try {
                // An exception from MediaRecorder.stop is only printed, so the steps below still
                // run and a short file is still removed.
                mMediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mOnInfoListener != null) {
                mOnInfoListener.onStopRecorder(this,mPath);
            }
            // The duration is computed here, before release, from the same start and pause fields.
            getRecordingTime();
            mStatus = STATUS_STOP;
            // releaseMediaRecorder overwrites STATUS_STOP with STATUS_UNKNOW, so after stop the
            // recorder is gone and prepare is accepted again.
            releaseMediaRecorder();
            Log.i(TAG,"[stop] mRecordingTime:" + mRecordingTime);
            // Clips under 1500 ms of recorded time are deleted after the listener has already been
            // given their path.
            if (mRecordingTime < 1500) {
                deleteFile(mPath);
            }
            state = 0;
        }
        return state;
    }

    @Override
    public long getRecordingTime() {
        // Elapsed time minus finished pauses minus any open pause. For example, started at 10000
        // with a 2000 ms pause already ended, now 20000: 20000 - 10000 - 2000 = 8000. Paused at
        // 15000 with no earlier pause, now 16000: 6000 - 1000 = 5000.
        long time = SystemClock.uptimeMillis();
        mRecordingTime = time - mStartTime - mPauseTotalTime;
        if (mPauseTime != 0) {
            mRecordingTime = mRecordingTime - (time - mPauseTime);
        }
        return mRecordingTime;
    }

    public int release() {
        if (DEBUG) {
            Log.v(TAG,"[release] mStatus" + mStatus);
        }
        releaseMediaRecorder();
        return 0;
    }

    @Override
    public void setVideoMode(EffectType.CamaraMode mode) throws Exception {
        if (DEBUG) {
            Log.v(TAG,"[setVideoMode] mode" + mode.name());
        }
        // Requires an opened camera with a valid id and throws otherwise, before any field is
        // changed.
        if (mCamLayerInterface.getCamera() == null || mCamLayerInterface.getCameraId() < 0) {
            throw new Exception("please open camera");
        }
        mMode = mode;
        mPreviewFrameRate = 30;
        if (mMode == EffectType.CamaraMode.DEF_VIDEO_HEIGHT) {
            // Starts from the high-quality profile of the current camera, then checks that its
            // frame size is a supported video size and a supported preview size.
            mProfile = CamcorderProfile.get(mCamLayerInterface.getCameraId(), CamcorderProfile.QUALITY_HIGH);
            Camera.Parameters parameters = mCamLayerInterface.getParameter();
            if (parameters != null) {
                try {
                    List<Camera.Size> videoSizes = JavaReflect.getSupportedVideoSizes(parameters);
                    if (videoSizes != null) {
                        if (DEBUG) {
                            for (int i = 0; i < videoSizes.size(); i++) {
                                Log.i(TAG,"[videoSizes] w:" + videoSizes.get(i).width + "h:" + videoSizes.get(i).height);
                            }
                        }
                        boolean isContainMediaRecord = CameraHolder.containsSize(videoSizes,mProfile.videoFrameWidth ,mProfile.videoFrameHeight);
                        boolean isContainPreView = CameraHolder.containsSize(parameters.getSupportedPreviewSizes(),mProfile.videoFrameWidth ,mProfile.videoFrameHeight);
                        // If either list lacks the profile size, falls back to the 720p profile,
                        // whose constant is read by reflection. Any exception in these lookups is
                        // caught and keeps the high-quality profile.
                        if (!isContainMediaRecord || !isContainPreView) {

                            int quality720P =  Integer.valueOf(""+ JavaReflect.getPropertyValueByName(CamcorderProfile.class, "QUALITY_720P"));
                            if (quality720P > 0) {
                                Log.i(TAG,"change QUALITY_HIGH to QUALITY_720P");
                                mProfile = CamcorderProfile.get(mCamLayerInterface.getCameraId(), quality720P);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Size, frame rate and duration are copied from whichever profile was kept.
            mWidth = mProfile.videoFrameWidth;
            mHeight = mProfile.videoFrameHeight;
            mPreviewFrameRate = mProfile.videoFrameRate;
            mMaxDuration = mProfile.duration;
        }else if(mMode == EffectType.CamaraMode.DEF_VIDEO_COMMON) {
            // Common mode asks for 640x480 and takes the closest preview size CameraHolder matches
            // to it.
            Camera.Size size = mCamLayerInterface.getCamera().new Size(640,480);
            size = CameraHolder.getCameraPreviewMatchSize(mCamLayerInterface.getCamera(),size);
            mWidth = size.width;
            mHeight = size.height;
        }else if(mMode == EffectType.CamaraMode.DEF_VIDEO_COMMON_API) {
            // API mode takes its requested size from the first row of EffectType.VIDEO_API_PARAM,
            // then matches it to the preview sizes the same way.
            int w = EffectType.VIDEO_API_PARAM[0][0];
            int h = EffectType.VIDEO_API_PARAM[0][1];
            Camera.Size size = mCamLayerInterface.getCamera().new Size(w,h);
            size = CameraHolder.getCameraPreviewMatchSize(mCamLayerInterface.getCamera(),size);
            mWidth = size.width;
            mHeight = size.height;
        } else {
            throw new IllegalArgumentException("video mode [" + mode.name() + "] illegality");
        }
        // Camera parameters are changed only when not recording; while recording, only the fields
        // above are updated.
        if (mStatus != STATUS_RECORDING) {
            Camera.Parameters parameters = mCamLayerInterface.getParameter();
            if (parameters != null) {
                Log.i(TAG,"source size:[" + mWidth + "x" + mHeight + "]");
                boolean containsSize = CameraHolder.containsSize(parameters.getSupportedPreviewSizes(), mWidth,mHeight);
                if (!containsSize) {
                    // videoSize stays null if the reflective lookup throws, and getMaxOptimalSize
                    // then receives null as its second list.
                    List<Camera.Size> videoSize = null;
                    try {
                        videoSize = JavaReflect.getSupportedVideoSizes(parameters);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Camera.Size optimalSize = CameraHolder.getMaxOptimalSize(parameters.getSupportedPreviewSizes(),videoSize);
                    Log.i(TAG,"change size:[" + mWidth + "x" + mHeight + "] to [" + optimalSize.width + "x" + optimalSize.height + "]");
                    // The replacement size is written into the profile as well as the fields, so
                    // prepare's setProfile records at the same size the preview uses.
                    mProfile.videoFrameWidth = optimalSize.width;
                    mProfile.videoFrameHeight = optimalSize.height;
                    mWidth = mProfile.videoFrameWidth;
                    mHeight = mProfile.videoFrameHeight;
                }
                parameters.setPreviewSize(mWidth,mHeight);
                parameters.setPreviewFrameRate(mPreviewFrameRate);
                Log.i(TAG,"video-size:[" + mWidth + "x" + mHeight + "]");
                // Also sets the raw "video-size" parameter in the form width x height, for example
                // "1280x720".
                parameters.set("video-size", mWidth + "x" + mHeight);
                // The picture size is left unchanged when no match for the video size is found.
                Camera.Size sizesPicture = CameraHolder.getCameraPictureMatchSize(mCamLayerInterface.getCamera(),mWidth,mHeight);
                if (sizesPicture != null) {
                    parameters.setPictureSize(sizesPicture.width,sizesPicture.height);
                    Log.i(TAG,"pic-size:[" + sizesPicture.width + "x" + sizesPicture.height + "]");
                }
                mCamLayerInterface.setParameter(parameters);
            }
        }
    }

    private boolean isSupported(String key,List<String> list) {
        return list.contains(key);
    }

    public int getVideoWidth() {
        return mWidth;
    }
    public int getVideoHeight() {
        return mHeight;
    }

    @Override
    public int getStatus() {
        if (DEBUG) {
            Log.i(TAG,"[getStatus] status:" + mStatus);
        }
        return mStatus;
    }

    @Override
    public void onError(MediaRecorder mediaRecorder, int what, int extra) {
        if (DEBUG) {
            Log.v(TAG,"[onError] mStatus" + mStatus + ",what:" + what);
        }
        // Only MEDIA_RECORDER_ERROR_UNKNOWN is handled. It stops the recording and then deletes
        // the file, whatever its length.
        if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
            Log.e(TAG,"mediarecorder is error");
            stop();
            deleteFile(mPath);
        }
    }

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        if (DEBUG) {
            Log.v(TAG,"[onInfo] mStatus" + mStatus + ",what:" + what + ",extra:" + extra);
        }
        // Reaching either the recorder's duration limit or its file-size limit ends the recording
        // through the normal stop path, which keeps the file if it is long enough.
        if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            Log.e(TAG,"mediarecorder MEDIA_RECORDER_INFO_MAX_DURATION_REACHED");
            stop();
        } else if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED){
            Log.e(TAG,"mediarecorder MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED");
            stop();
        }
    }

    public void setPictureCallback(Camera.PictureCallback callback) {
        if (DEBUG) {
            Log.v(TAG,"[setPictureCallback] mStatus" + mStatus);
        }
        mJpegCallback = callback;
        // A one-shot preview callback fires for a single frame, so each call captures one picture.
        mCamLayerInterface.setOneShotPreviewCallback(new TackPicture());
    }

    /**
     * Turns one preview frame into RGBA bytes and hands them to the stored callback in place of a
     * JPEG.
     */
    public class TackPicture  implements Camera.PreviewCallback {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (DEBUG) {
                Log.i(TAG,"[onPreviewFrame] data.length:" + data.length);
            }
            if (mJpegCallback != null && data != null) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                // Four bytes per pixel at the current preview size; for example, 640x480 gives
                // 1,228,800 bytes.
                byte[] rgba = new byte[size.width * size.height * 4];
                XUtils.decodeYUV420SP(rgba, data, size.width, size.height);
                mJpegCallback.onPictureTaken(rgba, camera);
                // Clearing the callback makes any later frame a no-op until setPictureCallback is
                // called again.
                mJpegCallback = null;
            }
        }
    }
}
