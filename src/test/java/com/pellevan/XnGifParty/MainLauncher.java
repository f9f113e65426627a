package com.pellevan.XnGifParty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.FileOutputStream;

/**
 * The host's part of starting the app on Robolectric (the README's start command, not a test of
 * the normal run): a back and a front camera stand in for the device's, MainActivity is launched
 * and a screenshot of its window is written to target/MainActivity.png.
 */
@RunWith(RobolectricTestRunner.class)
public class MainLauncher {

	/**
	 * Cameras are registered before the activity is built: id 0 faces back at 90 degrees, id 1
	 * faces front at 270.
	 */
	static MainActivity launch() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		// setup() takes the activity through create, start and resume.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	@Test
	public void launchAndScreenshot() throws Exception {
		View window = launch().getWindow().getDecorView();
		Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screenshot));
		// The path is relative to the working directory; target must already exist or the stream
		// throws.
		try (FileOutputStream out = new FileOutputStream("target/MainActivity.png")) {
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
