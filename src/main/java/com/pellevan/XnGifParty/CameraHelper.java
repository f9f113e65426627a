/*
 * Answers camera questions through the static android.hardware.Camera API: which facings exist,
 * and what preview rotation a camera needs for the current display rotation. The constructor keeps
 * no state, so every method reads the camera list afresh. getDisplayRotation turns the display's
 * Surface constant into the degrees that getDisplayOrientation takes, which is how CameraView
 * combines them.
 */
package com.pellevan.XnGifParty;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

public class CameraHelper {

	public CameraHelper(Context context) {
	}

	public int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}

	public boolean hasFrontCamera() {
		return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	public boolean hasBackCamera() {
		return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	private boolean hasCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// The loop stops at the first camera with the wanted facing; with no cameras it never runs
		// and the result is false.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing)
				return true;
		}
		return false;
	}

	/**
	 * The clockwise rotation that makes the camera's image upright on a device turned by degrees;
	 * the front camera's image is mirrored.
	 */
	public static int getDisplayOrientation(int degrees, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		// Front camera mounted at 270 on a device turned 180: (270 + 180) % 360 = 90, then 360 -
		// 90 = 270; the outer modulo turns a result of 360 back into 0.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			return (360 - (info.orientation + degrees) % 360) % 360;
		// Back camera mounted at 90 on a device turned 270: (90 - 270 + 360) % 360 = 180; adding
		// 360 keeps the left operand non-negative, since Java's % keeps the sign.
		return (info.orientation - degrees + 360) % 360;
	}

	public static int getDisplayRotation(Activity activity) {
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}
}
