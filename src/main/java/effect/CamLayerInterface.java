package effect;

import android.hardware.Camera;
import android.view.SurfaceView;

/**
 * The camera and its preview surface, as the recorders use them.
 */
public interface CamLayerInterface {
	/**
	 * Null while no camera is open.
	 */
	Camera getCamera();

	/**
	 * True from startPreview until stopPreview or release.
	 */
	boolean isPriviewing();

	void startPreview(boolean withBuffer);

	void stopPreview();

	void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback);

	void addCallbackBuffer(byte[] buffer);

	/**
	 * Degrees from 0 to 359 that the preview is turned by on the display.
	 */
	int getCameraRotation();

	SurfaceView getSurfaceView();

	/**
	 * Below 0 while no camera is open.
	 */
	int getCameraId();

	Camera.Parameters getParameter();

	void setParameter(Camera.Parameters parameters);

	void setOneShotPreviewCallback(Camera.PreviewCallback callback);
}
