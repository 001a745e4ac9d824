/*
 * Wraps one of two playback back ends behind a single player API: the plugin-based
 * XEffectMediaPlayer when a plugin is mounted and requested, otherwise AMediaPlayer. The choice is
 * made in the constructor. Nearly every public method then checks
 * mPluginUtils.isUseablePluginPlay() and forwards to that back end, returning a default when it is
 * absent. Both back ends report events to one inner listener, which records the current time and
 * re-issues each event to the caller's OnInfoListener with this wrapper as the source. On the
 * plugin path, calling setEnableWaveform before open() makes open() build an XWgWaveformView, and
 * play, pause, resume, seek, stop and release then keep that view in step with playback.
 */
package com.lanranex.workers;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;

import com.lanranex.local.AMediaPlayer;
import com.lanranex.utils.PluginUtils;
import com.lanranex.wedget.XWgWaveformView;

import effect.EffectType;
import effect.XEffectJniUtils;
import effect.XEffectMediaPlayer;
import effect.XEffects;
import effect.XMediaPlayerInterface;
import effect.XMp4Box;

public class XMediaPlayer implements XMediaPlayerInterface,
		XWaveformInteface {

	/**
	 * Read once when the class loads; it gates the verbose state and callback logging below.
	 */
	private static boolean DEBUG =  XEffectJniUtils.OPEN_DEBUG;
	private static final String TAG = "ZC_JAVA_XMediaPlayer";
	private PluginUtils mPluginUtils;
	private Context mContext;
	private String mFileName;
	/**
	 * Last known position in seconds, written by seekFromScroll and by every onUpdateTime
	 * callback.
	 */
	private double mCurrentSeconds;
	
	/**
	 * Must already be true when open() runs, because createWaveformView only builds the view at
	 * that point.
	 */
	private boolean mIsEnableWaveform = false;
	/**
	 * Derived from setEnableWaveform: true only for show mode 3.
	 */
	private boolean mIsEnableEditAudio = false;
	
	private XMediaPlayer.OnInfoListener mListener;
	/**
	 * The constructor creates exactly one of these two back ends; the other stays null.
	 */
	private XEffectMediaPlayer mXEffectMediaPlayer;
	private AMediaPlayer mAMediaPlayer;
	/**
	 * A single adapter instance receives info and surface events from whichever back end exists.
	 */
	private XEffectMediaPlayerOnInfoListener mXeffectListener;
	
	
	/**
	 * A plugin request falls back to AMediaPlayer when no plugin is mounted; for example
	 * useplugin=true with nothing mounted gives the AMediaPlayer path. On the plugin path the
	 * adapter is registered for both info and surface events before effects and parameters are
	 * applied.
	 */
	public XMediaPlayer(Context context, XEffects xEffects,boolean useplugin) {
		mContext = context;
		mPluginUtils = new PluginUtils();
		mXeffectListener = new XEffectMediaPlayerOnInfoListener();
		if(!PluginUtils.isPluginMounted()){
			useplugin = false;
		}
		mPluginUtils.setAllowablePluginPlay(useplugin);
		if(mPluginUtils.isUseablePluginPlay()){
			Log.i(TAG, "[XMediaPlayer] user plugin");
			mXEffectMediaPlayer = new XEffectMediaPlayer(context);
			mXEffectMediaPlayer.setOnInfoListener(mXeffectListener);
			mXEffectMediaPlayer.setSurfaceListener(mXeffectListener);
			mXEffectMediaPlayer.setEffects(xEffects);
			mXEffectMediaPlayer.setParameters();
		}else{
			Log.i(TAG, "[XMediaPlayer] not user plugin");
			mAMediaPlayer = new AMediaPlayer(context);
			mAMediaPlayer.setOnInfoListener(mXeffectListener);
		}
		
	}
	
	/**
	 * Passes false, so this constructor always selects AMediaPlayer.
	 */
	public XMediaPlayer(Context context,XEffects xEffects) {
        this(context, xEffects,false);
    }
	
	/**
	 * Reports which back end the constructor chose; true means XEffectMediaPlayer.
	 */
	public boolean usePlugin(){
		return mPluginUtils.isUseablePluginPlay();
	}
	
	public void setListener(XMediaPlayer.OnInfoListener listener) {
		mListener = listener;
	}
	
	public void setEffects(XEffects xEffects){
		// Only the plugin back end applies effects; with AMediaPlayer the call does nothing.
		if(mPluginUtils.isUseablePluginPlay()){
			mXEffectMediaPlayer.setEffects(xEffects);
		}
	}
	
	/**
	 * Only AMediaPlayer accepts a buffering listener, so on the plugin path the listener is
	 * dropped.
	 */
	public void setOnBufferingUpdateListener(
			MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
		if(mAMediaPlayer != null){
			mAMediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
		}
	}
	
	/**
	 * Returns null and logs an error when neither back end exists.
	 */
	public View getXSurfaceView(){
		View xSurfaceView;
		if(mPluginUtils.isUseablePluginPlay()){
			xSurfaceView = mXEffectMediaPlayer.getXSurfaceView();
		}else{
			if(mAMediaPlayer != null){
				xSurfaceView = mAMediaPlayer.getXSurfaceView();
			}else{
				xSurfaceView = null;
				Log.e(TAG, "getXSurfaceView is null");
				
			}
		}
		return xSurfaceView;
	}
	
	public void hideVideoSurfaceView() {
		if(DEBUG){
			Log.i(TAG, "[hideVideoSurfaceView]");
		}
		if(mPluginUtils.isUseablePluginPlay()){
			mXEffectMediaPlayer.hideVideoSurfaceView();
		}else{
			if(mAMediaPlayer != null){
				mAMediaPlayer.hideVideoSurfaceView();
			}else{
				Log.e(TAG, "getXSurfaceView is null");
			}
		}
	}
	
	public void showVideoSurfaceView(){
		if(DEBUG){
			Log.i(TAG, "[showVideoSurfaceView]");
		}
		if(mPluginUtils.isUseablePluginPlay()){
			mXEffectMediaPlayer.showVideoSurfaceView();
		}else{
			if(mAMediaPlayer != null){
				mAMediaPlayer.showVideoSurfaceView();
			}else{
				Log.e(TAG, "getXSurfaceView is null");
			}
		}
	}
	
	/**
	 * Returns null when no back end can answer.
	 */
	public EffectType.PreviewMode getCurrentSurfaceViewMode(){
		EffectType.PreviewMode mode = null;
		if(mPluginUtils.isUseablePluginPlay()){
			mode = mXEffectMediaPlayer.getCurrentSurfaceViewMode();
		}else{
			if(mAMediaPlayer != null){
				mode = mAMediaPlayer.getCurrentSurfaceViewMode();
			}
		}
		return mode;
	}
	
	public void setCurrentSurfaceViewMode(EffectType.PreviewMode mode){
		if(mPluginUtils.isUseablePluginPlay()){
			mXEffectMediaPlayer.setCurrentSurfaceViewMode(mode);
		}else{
			if(mAMediaPlayer != null){
				mAMediaPlayer.setCurrentSurfaceViewMode(mode);
			}
		}
	}

	/**
	 * Always false on the AMediaPlayer path, because only the plugin back end is asked.
	 */
	public boolean isSupportOpen(String fileName) {
		
		boolean bSupport = false;
		if(mPluginUtils.isUseablePluginPlay()){
			bSupport = mXEffectMediaPlayer.isSupportOpen(fileName);
		}
		Log.i(TAG, "[isSupportOpen] support:"+bSupport);
		return bSupport;
	}
	/**
	 * The file name is stored before opening, even if opening fails. The result is -1 when no back
	 * end exists, and AMediaPlayer opens through prepare().
	 */
	public int open(String fileName) {
		Log.e("", "### MediaPlayer.open(" + fileName + ")");
		
		mFileName = fileName;
		int result = -1;
		if(mPluginUtils.isUseablePluginPlay()){
			result = mXEffectMediaPlayer.open(fileName);
		}else{
			if(mAMediaPlayer != null){
				result = mAMediaPlayer.prepare(fileName);
			}
		}
		// Runs after opening so the waveform view is created with the opened file's total time.
		createWaveformView();
		return result;
	}
	private void createWaveformView(){
		// Waveform data comes only from the plugin player, so AMediaPlayer builds no view.
		if(mIsEnableWaveform && mPluginUtils.isUseablePluginPlay()){
			// A view that already exists is kept, so a later open() reuses it; reloadWaveform is
			// what passes a new total time to it.
			if(mXWgWaveformView == null){
				// 2 = show waveform, 3 = edit audio
				int mode = 2;
				if(mIsEnableEditAudio){
					mode = 3;
				}
				// This object is handed to the view twice, as a constructor argument and as
				// waveform builder, so the view gets this class's readWaveform and seekFromScroll
				// overrides.
				mXWgWaveformView = new XWgWaveformView(mContext,mode,mXEffectMediaPlayer.getTotalTime(),this,new XPlayerWgWaveformEventListener());
				mXWgWaveformView.setWaveformBuilder(this);
				createWaveformListener();
				
			}
		}
	}
	/**
	 * Stop and finish events from the plugin are routed to the waveform view. Registration happens
	 * only when the view is first created.
	 */
	private void createWaveformListener(){
		XMediaPlayerInterface.OnStopListener onStopListener = new XMediaPlayerInterface.OnStopListener(){
			
			@Override
			public void onStopPlayer() {
				if(mXWgWaveformView != null){
					mXWgWaveformView.stopWaveform();
				}				
			}

			@Override
			public void OnFinishPlayer() {
				if(mXWgWaveformView != null){
					mXWgWaveformView.finishWaveform();
				}				
			}
		
		};
		
		if(mXEffectMediaPlayer != null){
			mXEffectMediaPlayer.setOnStopListener(onStopListener);
		}
		
	}
	
	/**
	 * Notified from onPreparedPlayer, and only while waveform display is enabled.
	 */
	public void setWaveformListener(XPlayerWaveformListener waveformListener){
		mWaveformListener = waveformListener;
	}
	
	/**
	 * Does nothing unless isOpen() is true. On the plugin path the waveform animation starts after
	 * playback starts.
	 */
	public void play() {
		if(DEBUG){
			Log.i(TAG, "[play]");
		}
		
		if(isOpen()){
			if(mPluginUtils.isUseablePluginPlay()){
				
				mXEffectMediaPlayer.play();
				if(mXWgWaveformView != null){
					mXWgWaveformView.startWaveform();
				}
			}else{
				if(mAMediaPlayer != null){
					mAMediaPlayer.play();
				}
			}
		}
		
		
	}

	/**
	 * No isOpen() gate here. The plugin and the waveform take a float position, while AMediaPlayer
	 * takes the double unchanged.
	 */
	public void seek(double seconds) {
		if(mPluginUtils.isUseablePluginPlay()){
			mXEffectMediaPlayer.seek((float)seconds);
			if(mXWgWaveformView != null){
				mXWgWaveformView.seekWaveform((float)seconds);
			}
		}else{
			if(mAMediaPlayer != null){
				mAMediaPlayer.seek(seconds);
			}
		}
		
	}
	
	/**
	 * The offset is narrowed to float on both paths.
	 */
	public Bitmap videScreenCapture(double second,int videoWidth, int videoHeight){
		Bitmap bitmap = null;
		Log.i(TAG,"[videScreenCapture] offset:"+second);
		if(mPluginUtils.isUseablePluginPlay()){
			bitmap = mXEffectMediaPlayer.videScreenCapture((float)second,videoWidth,videoHeight);
		}else{
			if(mAMediaPlayer != null){
				bitmap = mAMediaPlayer.videScreenCapture((float)second,videoWidth,videoHeight);
			}
		}
		return bitmap;
	}
	/**
	 * Differs from stop() only on the plugin path: it does not call close(), so the opened file
	 * stays loaded.
	 */
	public void waveformStop(){
		if(mPluginUtils.isUseablePluginPlay()){
			if(mXWgWaveformView != null){
				mXWgWaveformView.stopWaveform();
			}
			mXEffectMediaPlayer.stop();
		}else{
			if(mAMediaPlayer != null){
				
				mAMediaPlayer.stop();
			}
		}
	}
	/**
	 * On the plugin path the waveform is stopped before the player is stopped and closed.
	 */
	public void stop() {
		if(mPluginUtils.isUseablePluginPlay()){
			if(mXWgWaveformView != null){
				mXWgWaveformView.stopWaveform();
			}
			mXEffectMediaPlayer.stop();
			mXEffectMediaPlayer.close();
		}else{
			if(mAMediaPlayer != null){
				
				mAMediaPlayer.stop();
			}
		}
	}

	/**
	 * Pauses only when isPlaying() is true, so calling it while paused or stopped does nothing.
	 */
	public void pause() {
		if(isPlaying()){
			if(mPluginUtils.isUseablePluginPlay()){
				mXEffectMediaPlayer.pause();
				if(mXWgWaveformView != null){
					mXWgWaveformView.pauseWaveform();
				}
			}else{
				if(mAMediaPlayer != null){
					mAMediaPlayer.pause();
				}
			}
			
		}
		
		
	}
	
	/**
	 * Acts only when isPause() is true.
	 */
	public void resume(){
		if(isPause()){
			if(mPluginUtils.isUseablePluginPlay()){
				mXEffectMediaPlayer.resume();
				if(mXWgWaveformView != null){
					mXWgWaveformView.resumeWaveform();
				}
			}else{
				if(mAMediaPlayer != null){
					
					mAMediaPlayer.resume();
				}
			}
		}
	}
	
	/**
	 * On the plugin path the waveform view is released first, then the player is stopped and
	 * released.
	 */
	public void release() {
		if(mPluginUtils.isUseablePluginPlay()){
			if(mXWgWaveformView != null){
				mXWgWaveformView.releaseWaveform();
			}
			mXEffectMediaPlayer.stop();
			mXEffectMediaPlayer.release();
		}else{
			if(mAMediaPlayer != null){
				mAMediaPlayer.release();
			}
		}
	}
	
	@Override
	public int seekFromScroll(float current) {
		mCurrentSeconds = current;
		if(mPluginUtils.isUseablePluginPlay()){
			return mXEffectMediaPlayer.seek(current);
		}else{
			return 0;
		}
		
	}
	
	@Override
	public short[] readWaveform(float startSeconds, float lengthSeconds, int width,int snd) {
		if(mPluginUtils.isUseablePluginPlay()){
			return mXEffectMediaPlayer.readWaveformPlayer(startSeconds,lengthSeconds, width);
		}else{
			return null;
		}
	}
	
	/**
	 * Always false on the AMediaPlayer path.
	 */
	public boolean isOnlyAudio(){
		if(mPluginUtils.isUseablePluginPlay()){
			return mXEffectMediaPlayer.isOnlyAudio();
		}else{
			return false;
		}
	}

	/**
	 * Call before open(). showMode 3 turns edit-audio on and any other value turns it off. For
	 * example, showMode=3 later makes createWaveformView build the view in mode 3. The mode is
	 * also passed to the plugin.
	 */
	public void setEnableWaveform(boolean bEnable, int showMode) {
		
		mIsEnableWaveform = bEnable;
		if (mPluginUtils.isUseablePluginPlay()) {
			mXEffectMediaPlayer.setEnableWaveform(mIsEnableWaveform,showMode);
		}
		if(showMode == 3){
			setEnableEditAudio(true);
		}else{
			setEnableEditAudio(false);
		}
	}
	private void setEnableEditAudio(boolean bEnable) {
		mIsEnableEditAudio = bEnable;
	}
	/**
	 * Held here and attached to the view only when getWaveformView() is called.
	 */
	private XWgWaveformView.XWgWaveformCutListener mXWgWaveformCutListener;
	public void setWaveformCutListener(XWgWaveformView.XWgWaveformCutListener l){
		mXWgWaveformCutListener = l;
	}

	/**
	 * Must be called after open(). It returns null if waveform display was not enabled before
	 * open(), or if the player does not use the plugin.
	 */
	public View getWaveformView(){
		if(!isOpen()){
			throw new RuntimeException("you must be firest open audio file");
		}
		
		if(mXWgWaveformView != null){
			mXWgWaveformView.setWaveformCutListener(mXWgWaveformCutListener);
		}
		return mXWgWaveformView;
	}
	
	/**
	 * Requires a view built by open() with waveform enabled on the plugin path; otherwise
	 * mXWgWaveformView is null and the call throws NullPointerException. The same holds for
	 * getEditEndTime.
	 */
	public double getEditStartTime(){
		return mXWgWaveformView.getEditStartTime();
	}
	
	public double getEditEndTime(){
		return mXWgWaveformView.getEditEndTime();
	}
	
	/**
	 * Name passed to the most recent open(); null before any open().
	 */
	public String getOpenFileName(){
		return mFileName;
	}
	
	/**
	 * Set only by createWaveformView; null otherwise.
	 */
	public XWgWaveformView mXWgWaveformView;

	/**
	 * Callbacks given to the caller, each carrying this wrapper as the source.
	 */
	public static interface OnInfoListener {
		public void onStartPlayer(XMediaPlayer p);
		public void onStopPlayer(XMediaPlayer p);
		public void OnFinishPlayer(XMediaPlayer p);
		public void onUpdateTime(XMediaPlayer p,double current);
		public void onSurfaceCreated(XMediaPlayer p);
		public void onPreparedPlayer(XMediaPlayer p);
		public void onError(XMediaPlayer p,int what, int extra);
		public void onVideoSizeChanged(XMediaPlayer p,int width, int height);
	}
	
	/**
	 * Extends the generic back-end listener with onError and onSurfaceCreated variants that take
	 * no source object.
	 */
	public static interface XMediaPlayerInfoListener<T> extends XMediaPlayerInterface.OnInfoListener<T> {
		public void onError(int what, int extra);
		public void onSurfaceCreated();
	}
	
	public static interface XPlayerWaveformListener{
		public void onWaveformDataPrepared();
	}
	
	private XPlayerWaveformListener mWaveformListener;

	
	/**
	 * Each callback logs when DEBUG is set and forwards to mListener; while mListener is null,
	 * events are dropped.
	 */
	class XEffectMediaPlayerOnInfoListener implements XMediaPlayerInfoListener<Object>{
		
		@Override
		public void onSurfaceCreated() {
			if(DEBUG){
				Log.i(TAG, "[onSurfaceCreated]");
			}
			if(mListener != null){
				mListener.onSurfaceCreated(XMediaPlayer.this);
			}
		}

		@Override
		public void onPreparedPlayer(Object object) {
			if(DEBUG){
				Log.i(TAG,"[onPreparedPlayer] mIsEnableWaveform:"+mIsEnableWaveform);
			}
			// The waveform listener is told before the main listener, and only when waveform
			// display is enabled.
			if(mIsEnableWaveform){
				if(mWaveformListener != null){
					mWaveformListener.onWaveformDataPrepared();
				}
			}
			if(mListener != null){
				mListener.onPreparedPlayer(XMediaPlayer.this);
			}
		}

		@Override
		public void onStartPlayer(Object obj) {
			if(DEBUG){
				Log.i(TAG,"[onStartPlayer]");
			}
			if(mListener != null){
				mListener.onStartPlayer(XMediaPlayer.this);
			}
		}

		@Override
		public void onStopPlayer(Object obj) {
			if(DEBUG){
				Log.i(TAG,"[onStopPlayer]");
			}
			if(mListener != null){
				mListener.onStopPlayer(XMediaPlayer.this);
			}
		}

		@Override
		public void OnFinishPlayer(Object obj) {
			if(DEBUG){
				Log.i(TAG,"[onEndPlayer]");
			}
			if(mListener != null){
				mListener.OnFinishPlayer(XMediaPlayer.this);
			}
		}

		@Override
		public void onUpdateTime(Object obj,double timestamp) {
			if(DEBUG){
				Log.i(TAG,"[onUpdateTime] timestamp:"+timestamp);
			}
			// Stored before forwarding so mCurrentSeconds tracks playback.
			mCurrentSeconds = timestamp;
			if(mListener != null){
				mListener.onUpdateTime(XMediaPlayer.this,timestamp);
			}
		}

		@Override
		public void onError(int what, int extra) {
			if(DEBUG){
				Log.i(TAG,"[onError] what:"+what+",extra:"+extra);
			}
			if(mListener != null){
				mListener.onError(XMediaPlayer.this,what,extra);
			}
		}

		@Override
		public void onVideoSizeChanged(Object obj,int width, int height) {
			
			if(mListener != null){
				mListener.onVideoSizeChanged(XMediaPlayer.this,width,height);
			}
		}
		  
	  };
	 /**
	  * Both handlers are empty, so the view's prepared and destroy events are ignored.
	  */
	 class XPlayerWgWaveformEventListener implements XWgWaveformView.XWgWaveformEventListener{

		@Override
		public void onPrepared() {
			
		}

		@Override
		public void onDestory() {
			
		}
	
	}
	
	@Override
	public double getTotalTime() {
		double time = 0;
		if (mPluginUtils.isUseablePluginPlay()) {
			time = mXEffectMediaPlayer.getTotalTime();
		}else{
			if(mAMediaPlayer != null){
				time = mAMediaPlayer.getTotalTime();
			}
		}
		return time;
	}
	
	@Override
	public double getCurrentTime() {
		double time = 0;
		if(mPluginUtils.isUseablePluginPlay()){
			// The cast happens before the division, so a plugin value of 2500 yields 2.5, not 2.
			// The AMediaPlayer value is returned unchanged.
			time = (double)mXEffectMediaPlayer.getCurrentTime()/1000;
		}else{
			if(mAMediaPlayer != null){
				time = mAMediaPlayer.getCurrentTime();
			}
		}
		return time;
	}

	public void setUpdateTimePeriod(float seconds) {
		if(mPluginUtils.isUseablePluginPlay()){
			mXEffectMediaPlayer.setUpdateTimePeriod(seconds);
		}else{
			if(mAMediaPlayer != null){
				
				mAMediaPlayer.setUpdateTimePeriod(seconds);
			}
		}
		
	}

	/**
	 * Returns 0 when no back end exists; getVideoHeight behaves the same.
	 */
	public int getVideoWith() {
		int video_width;
		if(mPluginUtils.isUseablePluginPlay()){
			video_width = mXEffectMediaPlayer.getWidth();
		}else{
			if(mAMediaPlayer != null){
				
				video_width = mAMediaPlayer.getVideoWidth();
			}else{
				video_width = 0;
			}
		}
		return video_width;
	}

	public int getVideoHeight() {
		int video_height;
		if(mPluginUtils.isUseablePluginPlay()){
			video_height = mXEffectMediaPlayer.getHeight();
		}else{
			if(mAMediaPlayer != null){
				
				video_height = mAMediaPlayer.getVideoHeight();
			}else{
				video_height = 0;
			}
		}
		return video_height;
	}
	
	public int getVideoAngle(){
		int videoAngle = 0;
		if(mPluginUtils.isUseablePluginPlay()){
			videoAngle = mXEffectMediaPlayer.getAngle();
		}else{
			if(mAMediaPlayer != null){
				videoAngle = mAMediaPlayer.getAngle();
			}
		}
		return videoAngle;
	}
	
	/**
	 * Channels, sample rate and bits per channel come only from the plugin and are -1 otherwise.
	 */
	public int getChannels(){
		int channels = -1;
	
		if(mPluginUtils.isUseablePluginPlay()){
			channels =   mXEffectMediaPlayer.getchannels();
		}
		return channels;
	}
	
	public int getSampleRate(){
		int samplerate = -1;
		
		if(mPluginUtils.isUseablePluginPlay()){
			samplerate =   mXEffectMediaPlayer.getsamplerate();
		}
		return samplerate;
	}
	
	public int getBitsPerChannel(){
		int bit = -1;
		
		if(mPluginUtils.isUseablePluginPlay()){
			bit =   mXEffectMediaPlayer.getbitsperchannel();
		}
		return bit;
	}

	
	/**
	 * Always 0 without the plugin, and the setter below is ignored there.
	 */
	public int getCurrentOrientation(){
		int rotate = 0;
		if(mPluginUtils.isUseablePluginPlay()){
			rotate =   mXEffectMediaPlayer.getCurrentOrientation();
		}
		return rotate;
	}
	
	
	public void setCurrentOrientatin(int rotate){
		if(mPluginUtils.isUseablePluginPlay()){
			mXEffectMediaPlayer.setCurrentOrientatin(rotate);
		}
	}
	/**
	 * Writes the combined angle into the opened file, and only when the orientation is non-zero
	 * and getRotateAngle() gives an angle. The overload writes to the given path instead.
	 */
	public void saveOrientation(){
		int currentrotation = getCurrentOrientation();
		if(currentrotation != 0){
			int vangel = getRotateAngle();
			if(vangel != -1){
				XMp4Box mp4Box = new XMp4Box();
				mp4Box.writeMp4Angle(mFileName,vangel);
			}
		}
	}
	public void saveOrientation(String out){
		int currentrotation = getCurrentOrientation();
		if(currentrotation != 0){
			int vangel = getRotateAngle();
			if(vangel != -1){
				XMp4Box mp4Box = new XMp4Box();
				mp4Box.writeMp4Angle(out, vangel);
			}
		}
	}
	
	/**
	 * Returns -1 when the current orientation is 0. Otherwise it adds the inverted orientation to
	 * the file's own angle. For example, orientation 90 with video angle 0 gives 270, and
	 * orientation 90 with video angle 90 gives (270+90)%360 = 0.
	 */
	public int getRotateAngle(){
		int vangel = -1;
		int currentrotation = getCurrentOrientation();
		if(currentrotation != 0){
			int rotation = 360 - currentrotation;
			// The modulo maps an orientation of 360 to 0 instead of leaving 360.
			rotation = rotation%360;
			int videoAngle = getVideoAngle();
			vangel = (rotation + videoAngle)%360;
			Log.i(TAG, "[saveOrientation] rotation:"+rotation+",currentrotation:"+currentrotation+",videoAngle:"+videoAngle+",vangel:"+vangel);
		}
		return vangel;
	}

	/**
	 * Returns 0 when no back end exists.
	 */
	public int getStatus() {
		int status = 0;
		if(mPluginUtils.isUseablePluginPlay()){
			if(mXEffectMediaPlayer != null)
			status =  mXEffectMediaPlayer.getStatus();
		}else{
			if(mAMediaPlayer != null){
				status = mAMediaPlayer.getStatus();
			}
		}
	       
        return status;
	}

	/**
	 * With AMediaPlayer, any status other than STATUS_UNKNOW counts as open.
	 */
	public boolean isOpen() {
		boolean result = false;
		if(mPluginUtils.isUseablePluginPlay()){
			result = mXEffectMediaPlayer.isOpen();
		}else{
			if(mAMediaPlayer != null){
				// 0: nothing opened
				if(mAMediaPlayer.getStatus() != STATUS_UNKNOW){
					result = true;
				}else{
					result = false;
				}
			}
		}
		return result;
	}


	public boolean isPlaying() {
		boolean result = false;
		if(mPluginUtils.isUseablePluginPlay()){
			result = mXEffectMediaPlayer.isPlaying();
		}else{
			if(mAMediaPlayer != null){
				// 2: playing
				if (mAMediaPlayer.getStatus() == STATUS_PALYING) {
					result = true;
				}else{
					result = false;
				}
			}
		}
        return result;
	}


	public boolean isPause() {
		boolean result = false;
		if(mPluginUtils.isUseablePluginPlay()){
			result = mXEffectMediaPlayer.isPause();
		}else{
			if(mAMediaPlayer != null){
				// 4: paused
				if (mAMediaPlayer.getStatus() == STATUS_PAUSE) {
					result = true;
				}else{
					result = false;
				}
			}
		}
        return result;
	}

    /**
     * Only in edit-audio mode. The view is reloaded with the current total time.
     */
    public void reloadWaveform(){
        if(!mIsEnableEditAudio){
            Log.e(TAG,"mIsEnableEditAudio is false");
            return;
        }
        if(mXWgWaveformView != null){
            mXWgWaveformView.reloadWaveform(getTotalTime());
        }
    }
	
    /**
     * Has the same edit-audio gate as reloadWaveform, and does nothing without a view.
     */
    public void endEdit(){
        if(!mIsEnableEditAudio){
            Log.e(TAG,"mIsEnableEditAudio is false");
            return;
        }
        if(mXWgWaveformView != null){
            mXWgWaveformView.endEdit();
        }
    }


	

}
