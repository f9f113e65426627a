/*
 * Holds one opened camera for the life of the view. The constructor opens it and registers both
 * callbacks, surfaceCreated rotates and starts the preview once the surface exists, and stop
 * releases it. The preview size is read once and sent with every frame. stop must be the last call
 * on the camera, because flashIsSupported and the frame path both use the Camera object it
 * releases.
 */
package com.pellevan.XnGifParty;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * Preview of one camera. The camera opens in the constructor (Camera.open's RuntimeException
 * reaches the caller) and every preview frame goes, as NV21, to the FrameAvailableCallback.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

	public interface FrameAvailableCallback {
		void onFrameAvailable(byte[] data, int width, int height);
	}

	private int mCameraId;
	private Camera mCamera;
	private Camera.Size mPreviewSize;
	private FrameAvailableCallback mFrameAvailableCallback;

	public CameraView(Context context, int cameraId) {
		super(context);
		mCameraId = cameraId;
		mCamera = Camera.open(cameraId);
		// Cached once, so each frame is reported with this size without querying the camera again.
		mPreviewSize = mCamera.getParameters().getPreviewSize();
		// Registered before any surface exists; frames only start to arrive after startPreview
		// runs in surfaceCreated.
		mCamera.setPreviewCallback(this);
		getHolder().addCallback(this);
	}

	public void setFrameAvailableCallback(FrameAvailableCallback callback) {
		mFrameAvailableCallback = callback;
	}

	public int getCameraId() {
		return mCameraId;
	}

	/**
	 * Returns true only for a front-facing camera; a back-facing one gives false.
	 */
	public boolean isFacing() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	public boolean flashIsSupported() {
		List<String> modes = mCamera.getParameters().getSupportedFlashModes();
		// A null list is treated as no flash, and so is a list that holds only the off mode.
		if (modes != null) {
			for (String mode : modes) {
				if (!mode.equals(Camera.Parameters.FLASH_MODE_OFF))
					return true;
			}
		}
		return false;
	}

	public void stop() {
		// The preview is stopped and the callback cleared before release, so no frame is handed on
		// for a released camera.
		mCamera.stopPreview();
		mCamera.setPreviewCallback(null);
		mCamera.release();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames that arrive before a callback is set are dropped.
		if (mFrameAvailableCallback != null)
			mFrameAvailableCallback.onFrameAvailable(data, mPreviewSize.width, mPreviewSize.height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The context must be an Activity, because the display rotation comes from its window
			// manager; any other context makes this cast throw.
			mCamera.setDisplayOrientation(CameraHelper.getDisplayOrientation(
					CameraHelper.getDisplayRotation((Activity) getContext()), mCameraId));
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
