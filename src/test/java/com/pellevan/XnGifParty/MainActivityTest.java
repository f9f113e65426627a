/*
 * Drives MainActivity end to end under Robolectric. setUp launches it with MainLauncher's two
 * cameras. The helpers find the live CameraView, feed its shadow camera NV21 frames, and read
 * pixels either by drawing a view or from an ImageView's bitmap. Tests click the layout, start,
 * overlay, cancel and switch buttons in the order a user would, then check the screen, the native
 * frame store and the output folder. tearDown stops GifView so its playback does not outlast the
 * test.
 */
package com.pellevan.XnGifParty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity mActivity;

	@Before
	public void setUp() {
		mActivity = MainLauncher.launch();
	}

	@After
	public void tearDown() {
		((GifView) mActivity.findViewById(R.id.gif_view)).stop();
	}

	/**
	 * Returns null when the preview holds no CameraView, as happens after a finished capture
	 * closes the camera.
	 */
	private CameraView preview() {
		ViewGroup layout = mActivity.findViewById(R.id.camera_preview);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof CameraView)
				return (CameraView) layout.getChildAt(i);
		}
		return null;
	}

	/** Hands the camera's preview callback grey NV21 frames, 101 ms apart. */
	private void film(int luma, int frames) throws InterruptedException {
		// mCamera is private, so reflection is used to reach the shadow camera that fires the
		// preview callback.
		Camera camera = ReflectionHelpers.getField(preview(), "mCamera");
		// A 640x480 NV21 frame is a 307200-byte luma plane plus half as much interleaved chroma,
		// 460800 bytes in all; chroma 128 carries no colour, so every pixel is the given grey.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		Arrays.fill(nv21, 0, 640 * 480, (byte) luma);
		for (int i = 0; i < frames; i++) {
			// Frames are spaced 101 ms apart in real time, so filming 20 frames takes just over
			// two seconds.
			Thread.sleep(101);
			shadowOf(camera).invokePreviewCallback(nv21);
		}
	}

	/**
	 * Draws the whole view into an offscreen bitmap, overlays included; the view must already be
	 * laid out, or its size is zero and createBitmap throws.
	 */
	private int pixel(int id, int x, int y) {
		View view = mActivity.findViewById(id);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y);
	}

	/**
	 * Reads the drawable's own bitmap in its pixel coordinates; it throws ClassCastException if
	 * the drawable is not a BitmapDrawable.
	 */
	private int shownPixel(int id, int x, int y) {
		return ((BitmapDrawable) ((ImageView) mActivity.findViewById(id)).getDrawable()).getBitmap().getPixel(x, y);
	}

	@Test
	public void opensOnTheBackCameraPreview() {
		CameraView preview = preview();
		assertEquals(0, preview.getCameraId());
		assertFalse(preview.isFacing());
		// The preview is 3:4 portrait, so its height is four thirds of its width.
		assertEquals(4 * preview.getWidth() / 3, preview.getHeight());
		for (int id : new int[] { R.id.overlay_preview, R.id.sprogressbar, R.id.progress, R.id.button_start,
				R.id.button_switch, R.id.button_flash, R.id.layout_grid4, R.id.layout_one, R.id.icon1 }) {
			assertEquals(View.VISIBLE, mActivity.findViewById(id).getVisibility());
		}
		// The progress icon's colour at the start of a slot; after a slot is filmed it shows
		// 0xFF2196F3 instead.
		assertEquals(0xFFFB696A, shownPixel(R.id.progress, 10, 10));
	}

	@Test
	public void aLayoutButtonStartsACaptureWithItsSlots() {
		mActivity.findViewById(R.id.layout_vert2).performClick();
		// In the two-slot vertical layout the point near the top is clear, while the lower one is
		// darkened with alpha 0xAA.
		assertEquals(0, Color.alpha(pixel(R.id.overlay_preview, 50, 100)));
		assertEquals(0xAA, Color.alpha(pixel(R.id.overlay_preview, 50, 350)));
		assertEquals(0xFFFB696A, shownPixel(R.id.progress, 24, 24));
		// A new capture starts with no frames stored natively.
		assertEquals(0, CameraFragment.invokeGetNumberOfFrames());
	}

	@Test
	public void filmingEverySlotMakesAGifThatPlaysAndShares() throws Exception {
		mActivity.findViewById(R.id.layout_horz2).performClick();
		mActivity.findViewById(R.id.button_start).performClick();
		// 20 frames of luma 60 fill the first slot.
		film(60, 20);
		assertEquals(20, CameraFragment.invokeGetNumberOfFrames());
		// After the first slot is filmed, the point at (50, 100) is darkened.
		assertEquals(0xAA, Color.alpha(pixel(R.id.overlay_preview, 50, 100)));
		assertEquals(0xFF2196F3, shownPixel(R.id.progress, 24, 24));
		// Tapping the overlay starts the next slot.
		mActivity.findViewById(R.id.overlay_preview).performClick();
		film(200, 20);

		// Once both slots are filmed, the fragment is hidden and the preview removed.
		assertEquals(View.GONE, mActivity.findViewById(R.id.camera_fragment).getVisibility());
		assertNull(preview());
		// The saved path is recovered from the toast by stripping " saved".
		File gif = new File(ShadowToast.getTextOfLatestToast().replace(" saved", ""));
		assertEquals(new File(SettingsHelper.getOutputFolder(mActivity)), gif.getParentFile());
		byte[] data = Files.readAllBytes(gif.toPath());
		assertEquals("GIF89a", new String(data, 0, 6));
		// The header stores width then height, each little-endian: a 480x640 portrait image built
		// from 640x480 frames.
		assertEquals(480, (data[6] & 0xFF) | (data[7] & 0xFF) << 8);
		assertEquals(640, (data[8] & 0xFF) | (data[9] & 0xFF) << 8);

		// Waits for GifView's timer, then runs pending main-looper tasks so that a frame is on
		// screen.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// Luma 60 (0x3C) on the left and 200 (0xC8) on the right: slot 0 is on the left, slot 1 on
		// the right.
		assertEquals(0xFF3C3C3C, shownPixel(R.id.gif_view, 100, 320));
		assertEquals(0xFFC8C8C8, shownPixel(R.id.gif_view, 380, 320));

		mActivity.findViewById(R.id.icon1).performClick();
		// icon1 sends through a chooser, and the wrapped send intent carries the GIF's file Uri.
		Intent send = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(gif), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void cancellingClosesTheCameraScreenWithoutAGif() throws Exception {
		mActivity.findViewById(R.id.layout_one).performClick();
		mActivity.findViewById(R.id.button_start).performClick();
		// Only 3 frames are filmed before cancelling.
		film(60, 3);
		mActivity.findViewById(R.id.button_cancel).performClick();
		assertEquals(View.GONE, mActivity.findViewById(R.id.camera_fragment).getVisibility());
		// After cancelling, hasAllCapture is false, no toast was shown and no file was written.
		assertFalse(((CameraFragment) mActivity.getFragmentManager().findFragmentById(R.id.camera_fragment)).hasAllCapture());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(0, new File(SettingsHelper.getOutputFolder(mActivity)).list().length);
	}

	@Test
	public void switchingCameraKeepsTheFilmedSlot() throws Exception {
		mActivity.findViewById(R.id.button_start).performClick();
		film(60, 20);
		// Switching in the middle of a capture reopens the preview on the front camera.
		mActivity.findViewById(R.id.button_switch).performClick();
		assertEquals(1, preview().getCameraId());
		assertTrue(preview().isFacing());
		mActivity.findViewById(R.id.button_start).performClick();
		film(200, 20);
		Bitmap composed = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		// Index -1 requests the frame composed from all slots; a return of 0 means success.
		assertEquals(0, CameraFragment.invokeGetFrame(-1, 0, composed, 0));
		// The slot filmed on the back camera (luma 60) stays on the left, and the front camera's
		// slot (luma 200) is on the right.
		assertEquals(0xFF3C3C3C, composed.getPixel(100, 100));
		assertEquals(0xFFC8C8C8, composed.getPixel(380, 100));
	}
}
