package effect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.lanranex.workers.XMediaPlayer;

/**
 * The layer the native engine renders video into. Here a plain view: it keeps the rotation, the
 * camera side and the video size the engine is given, and draws black.
 */
public class XGLLayer extends View implements GLLayerInterface {
	private int mRotation = 0;
	private int mVideoWidth;
	private int mVideoHeight;
	private boolean mIsFrontCamera = false;
	private XMediaPlayer.XMediaPlayerInfoListener mListener;

	public XGLLayer(Context context, int videoWidth, int videoHeight) {
		super(context);
		mVideoWidth = videoWidth;
		mVideoHeight = videoHeight;
	}

	public XGLLayer(Context context, int videoWidth, int videoHeight, boolean isPlayer) {
		this(context, videoWidth, videoHeight);
	}

	@Override
	public void changeRotation(int rotation) {
		mRotation = rotation;
	}

	public int getOrientation() {
		return mRotation;
	}

	@Override
	public void resetVideoSize(int videoWidth, int videoHeight) {
		mVideoWidth = videoWidth;
		mVideoHeight = videoHeight;
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}

	public void changeFrontCamera() {
		mIsFrontCamera = true;
	}

	public void changeBrackCamera() {
		mIsFrontCamera = false;
	}

	@Override
	public void requestRender() {
		// postInvalidate may be called from any thread, so render requests need not come from the
		// UI thread.
		postInvalidate();
	}

	public void refreshFrameDraw() {
		postInvalidate();
	}

	public void setSurfaceListener(XMediaPlayer.XMediaPlayerInfoListener listener) {
		mListener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attachment to a window takes the place of surface creation here, so a listener set after
		// attachment gets no call.
		if (mListener != null) {
			mListener.onSurfaceCreated();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The same black frame whatever the rotation, camera side or video size.
		canvas.drawColor(Color.BLACK);
	}

	/**
	 * The engine's handle of this layer; 0 here, where no GL context exists.
	 */
	public int getNativeContext() {
		return 0;
	}

	public void release() {
		// After this, attaching the view tells no one.
		mListener = null;
	}
}
