/*
 * Runs a capture round. startCapture resets the slot index and shows the camera fragment for slot
 * 0. Each onCaptureFinished either moves on to the next slot or, once every slot is filmed, closes
 * the camera and has the native code write the GIF. mHasGif records whether a GIF was made, so
 * onResume restarts playback only in that case. Layout buttons drop any shown GIF, reopen the
 * current camera and start a new capture with their layout.
 */
package com.pellevan.XnGifParty;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.io.File;

/**
 * The camera screen: CameraFragment films the slots of the chosen layout, then the composed GIF
 * is written to the output folder, played in GifView and offered to ShareUri.
 */
public class MainActivity extends Activity implements CameraFragment.OnCaptureFinishedListener {

	private CameraFragment mCameraFragment;
	private GifView mGifView;
	private ShareUri mShareUri;
	private int mCaptureIndex;
	private boolean mHasGif;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, 0);
		}

		mCameraFragment = (CameraFragment) getFragmentManager().findFragmentById(R.id.camera_fragment);
		mCameraFragment.setOnCaptureFinishedListener(this);
		mGifView = findViewById(R.id.gif_view);
		mShareUri = new ShareUri(this, findViewById(R.id.share_bar));
		mShareUri.setText(getString(R.string.app_name), "#gifparty");

		// Parallel arrays: button i selects layout i, so both arrays must keep the same order and
		// length.
		int[] buttons = { R.id.layout_grid4, R.id.layout_horz2, R.id.layout_vert2, R.id.layout_one };
		final int[] layouts = { CameraFragment.LAYOUT_GRID4, CameraFragment.LAYOUT_HORZ2,
				CameraFragment.LAYOUT_VERT2, CameraFragment.LAYOUT_ONE };
		for (int i = 0; i < buttons.length; i++) {
			// Copied into a final local so that each anonymous listener captures its own layout.
			final int layout = layouts[i];
			findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mGifView.stop();
					mHasGif = false;
					// Closing and reopening the same camera id restarts the preview before the new
					// capture begins.
					mCameraFragment.closeCamera();
					mCameraFragment.openCamera(mCameraFragment.getCameraId());
					startCapture(layout);
				}
			});
		}
		// A capture starts at once with the four-slot grid.
		startCapture(CameraFragment.LAYOUT_GRID4);
	}

	private void startCapture(int layout) {
		mCaptureIndex = 0;
		mCameraFragment.initCapture(layout);
		mCameraFragment.show(true, mCaptureIndex);
	}

	@Override
	public void onCaptureFinished() {
		// The slot set is not complete, so the next slot is shown; the pre-increment turns index 0
		// into 1 before show receives it.
		if (!mCameraFragment.hasAllCapture()) {
			mCameraFragment.show(true, ++mCaptureIndex);
			return;
		}
		mCameraFragment.close();
		mCameraFragment.closeCamera();
		// The millisecond timestamp in the name keeps successive GIFs in the folder apart.
		File file = new File(SettingsHelper.getOutputFolder(this), "GifParty_" + System.currentTimeMillis() + ".gif");
		// The native writer returns 0 on success; any other result means nothing is shared or
		// played and mHasGif stays false.
		if (CameraFragment.invokeGifCreate(file.getPath(), CameraFragment.invokeGetFrameWidth(),
				CameraFragment.invokeGetFrameHeight(), 0) == 0) {
			Uri uri = Uri.fromFile(file);
			mShareUri.setMimeType("image/gif");
			mShareUri.setUri(uri);
			mShareUri.shareFile("save", uri);
			mHasGif = true;
			mGifView.start();
		}
	}

	@Override
	public void onCaptureCancelled() {
		mCameraFragment.closeCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mGifView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Playback resumes only if a GIF was made; onPause pauses it either way.
		if (mHasGif) {
			mGifView.start();
		}
	}
}
