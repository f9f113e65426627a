package com.pellevan.XnGifParty;

import static com.pellevan.XnGifParty.CameraFragment.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** xngif through CameraFragment's natives, on 8x4 NV21 frames. */
@RunWith(RobolectricTestRunner.class)
public class XngifTest {

	/** An 8x4 NV21 frame: luma left in its left half, right in its right half; chroma u, v. */
	private static byte[] frame(int left, int right, int u, int v) {
		byte[] nv21 = new byte[8 * 4 * 3 / 2];
		for (int i = 0; i < 32; i++)
			nv21[i] = (byte) (i % 8 < 4 ? left : right);
		for (int i = 32; i < nv21.length; i += 2) {
			nv21[i] = (byte) v;
			nv21[i + 1] = (byte) u;
		}
		return nv21;
	}

	private static byte[] grey(int left, int right) {
		return frame(left, right, 128, 128);
	}

	private static void film(int slot, int orientation, byte[]... frames) {
		assertEquals(0, invokeStart(slot, orientation));
		for (byte[] frame : frames)
			assertEquals(0, invokeAddFrame(slot, frame, 8, 4));
		assertEquals(0, invokeFinish());
	}

	private static Bitmap composed(int index, int frame, int effect) {
		Bitmap bitmap = Bitmap.createBitmap(invokeGetFrameWidth(), invokeGetFrameHeight(), Bitmap.Config.ARGB_8888);
		assertEquals(0, invokeGetFrame(index, frame, bitmap, effect));
		return bitmap;
	}

	private static int luma(Bitmap bitmap, int x, int y) {
		return Color.red(bitmap.getPixel(x, y));
	}

	private static String gifPath() throws Exception {
		File file = File.createTempFile("xngif", ".gif");
		file.deleteOnExit();
		return file.getPath();
	}

	/** Films slot k of the layout in grey 40 + 40k on its left half, 10 brighter on its right. */
	private static Bitmap filmSlots(int layout, int slots) {
		assertEquals(0, invokeInit(layout, "", 85, 1, 1));
		for (int slot = 0; slot < slots; slot++)
			film(slot, 1, grey(40 + 40 * slot, 50 + 40 * slot));
		return composed(-1, 0, 0);
	}

	@Test
	public void composesEachSlotIntoItsCell() {
		Bitmap grid = filmSlots(LAYOUT_GRID4, 4);
		assertEquals(40, luma(grid, 0, 0));
		assertEquals(50, luma(grid, 3, 1));
		assertEquals(80, luma(grid, 4, 0));
		assertEquals(120, luma(grid, 0, 2));
		assertEquals(170, luma(grid, 7, 3));

		Bitmap halves = filmSlots(LAYOUT_HORZ2, 2);
		assertEquals(40, luma(halves, 3, 0));
		assertEquals(90, luma(halves, 4, 3));

		Bitmap stacked = filmSlots(LAYOUT_VERT2, 2);
		assertEquals(40, luma(stacked, 0, 1));
		assertEquals(50, luma(stacked, 7, 1));
		assertEquals(80, luma(stacked, 0, 2));
		Bitmap alone = composed(1, 0, 0);
		assertEquals(Color.BLACK, alone.getPixel(0, 0));
		assertEquals(90, luma(alone, 7, 3));
		assertEquals(1, invokeCheckSize(8, 4));
		assertEquals(0, invokeCheckSize(4, 8));
	}

	@Test
	public void turnsOrMirrorsBySlotOrientation() {
		assertEquals(0, invokeInit(LAYOUT_ONE, "", 85, 1, 1));
		film(0, 6, grey(40, 200));
		assertEquals(4, invokeGetFrameWidth());
		assertEquals(8, invokeGetFrameHeight());
		Bitmap turned = composed(-1, 0, 0);
		assertEquals(40, luma(turned, 0, 0));
		assertEquals(200, luma(turned, 3, 7));

		assertEquals(0, invokeInit(LAYOUT_ONE, "", 85, 1, 1));
		film(0, 2, grey(40, 200));
		Bitmap mirrored = composed(-1, 0, 0);
		assertEquals(200, luma(mirrored, 0, 0));
		assertEquals(40, luma(mirrored, 7, 0));
	}

	@Test
	public void aShortSlotHoldsItsLastFrameAndSlotsSwap() {
		assertEquals(0, invokeInit(LAYOUT_HORZ2, "", 85, 1, 1));
		film(0, 1, grey(40, 40), grey(50, 50));
		film(1, 1, grey(100, 100), grey(110, 110), grey(120, 120));
		assertEquals(3, invokeGetNumberOfFrames());
		Bitmap last = composed(-1, 2, 0);
		assertEquals(50, luma(last, 0, 0));
		assertEquals(120, luma(last, 7, 0));
		assertEquals(0, invokeSwap(0, 1));
		Bitmap swapped = composed(-1, 0, 0);
		assertEquals(100, luma(swapped, 0, 0));
		assertEquals(40, luma(swapped, 7, 0));
	}

	@Test
	public void greyEffectKeepsOnlyLuma() {
		assertEquals(0, invokeInit(LAYOUT_ONE, "", 85, 1, 1));
		film(0, 1, frame(100, 100, 64, 200));
		int colour = composed(-1, 0, 0).getPixel(0, 0);
		assertNotEquals(Color.red(colour), Color.blue(colour));
		int grey = composed(-1, 0, 1).getPixel(0, 0);
		assertEquals(Color.red(grey), Color.green(grey));
		assertEquals(Color.red(grey), Color.blue(grey));
	}

	@Test
	public void refusesBadSlotsFramesAndBuffers() {
		assertTrue(invokeInit(4, "", 85, 1, 1) < 0);
		assertEquals(0, invokeInit(LAYOUT_HORZ2, "", 85, 1, 1));
		assertTrue(invokeStart(2, 1) < 0);
		assertEquals(0, invokeStart(0, 1));
		assertTrue(invokeAddFrame(1, grey(40, 40), 8, 4) < 0);
		assertTrue(invokeAddFrame(0, new byte[47], 8, 4) < 0);
		Bitmap bitmap = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
		assertTrue(invokeGetFrame(-1, 0, bitmap, 0) < 0);
		assertEquals(0, invokeAddFrame(0, grey(40, 40), 8, 4));
		assertTrue(invokeGetFrame(-1, 1, bitmap, 0) < 0);
		assertTrue(invokeGetFrame(2, 0, bitmap, 0) < 0);
		assertTrue(invokeSwap(0, 2) < 0);
	}

	@Test
	public void writesTheComposedAnimationAsALoopingGif() throws Exception {
		assertEquals(0, invokeInit(LAYOUT_HORZ2, "", 85, 1, 1));
		String path = gifPath();
		assertTrue(invokeGifCreate(path, 8, 4, 0) < 0);
		film(0, 1, grey(40, 40), grey(50, 50));
		film(1, 1, grey(200, 200));
		assertEquals(0, invokeGifCreate(path, 8, 4, 0));
		String gif = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(gif.startsWith("GIF89a\u0008\u0000\u0004\u0000"));
		assertTrue(gif.contains("NETSCAPE2.0\u0003\u0001\u0000\u0000"));
		assertEquals(3, gif.split("\u0021\u00f9\u0004").length);
		assertTrue(invokeGifCreate("/nonexistent/folder/x.gif", 8, 4, 0) < 0);
	}

	@Test
	public void writesAGifStepByStepFromBitmaps() throws Exception {
		assertTrue(invokeGifCreateStep(0, 200, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)) < 0);
		assertTrue(invokeGifCreateFinish() < 0);
		String path = gifPath();
		assertEquals(0, invokeGifCreateStart(path, 4, 4));
		for (int colour : new int[] { Color.RED, Color.BLUE }) {
			Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(colour);
			assertEquals(0, invokeGifCreateStep(0, 200, bitmap));
		}
		assertEquals(0, invokeGifCreateFinish());
		String gif = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(gif.startsWith("GIF89a\u0004\u0000\u0004\u0000"));
		assertEquals(3, gif.split("\u0021\u00f9\u0004\u0000\u0014\u0000").length);
	}

	@Test
	public void gifViewPlaysPausesAndStops() throws Exception {
		assertEquals(0, invokeInit(LAYOUT_ONE, "", 85, 1, 1));
		film(0, 1, frame(100, 100, 64, 200), frame(100, 100, 64, 200));
		final int[] resized = { 0 };
		GifView view = new GifView(RuntimeEnvironment.getApplication());
		view.setCallback(new GifView.OnResizeListener() {
			public void onResizeStarted() {
			}

			public void onResizeFinished() {
				resized[0]++;
			}
		});
		view.setFPS(50);
		view.setEffect(1);
		view.start();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(8, shown.getWidth());
		assertEquals(Color.red(shown.getPixel(0, 0)), Color.blue(shown.getPixel(0, 0)));
		assertTrue(resized[0] > 0);

		view.pause();
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(200);
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
		view.stop();
	}
}
