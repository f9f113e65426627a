/*
 * Lays views out at fixed sizes without an activity and reads their drawn pixels. It checks
 * OverlayPreview's alpha for each hidden area and in square mode, and where PreviewLayout places
 * and sizes a child for two parent shapes.
 */
package com.pellevan.XnGifParty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	/**
	 * Exact measure specs force the size, then layout places the view at the origin.
	 */
	private static void layout(View view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	/**
	 * points are x,y pairs, and the result holds one alpha per pair, read from a 300x400 drawing.
	 */
	private static int[] alphas(OverlayPreview overlay, int... points) {
		layout(overlay, 300, 400);
		Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(bitmap));
		int[] alphas = new int[points.length / 2];
		for (int i = 0; i < alphas.length; i++)
			alphas[i] = Color.alpha(bitmap.getPixel(points[2 * i], points[2 * i + 1]));
		return alphas;
	}

	@Test
	public void overlayDarkensTheHiddenHalfOverTheGrid() {
		OverlayPreview overlay = new OverlayPreview(mContext);
		int[] quarters = { 50, 50, 250, 50, 50, 350, 250, 350 };
		// Row i serves as the hide-area constant i, so the loop relies on the constants running
		// consecutively from HIDE_NONE to HIDE_VERT_2; the columns are the top-left, top-right,
		// bottom-left and bottom-right quarter centres.
		int[][] expected = { { 0, 0, 0, 0 }, { 0xAA, 0, 0xAA, 0 }, { 0, 0xAA, 0, 0xAA },
				{ 0xAA, 0xAA, 0, 0 }, { 0, 0, 0xAA, 0xAA } };
		for (int area = OverlayPreview.HIDE_NONE; area <= OverlayPreview.HIDE_VERT_2; area++) {
			overlay.hideArea(area);
			assertEquals(Arrays.toString(expected[area]), Arrays.toString(alphas(overlay, quarters)));
		}
		overlay.hideArea(OverlayPreview.HIDE_NONE);
		// Even with nothing hidden, (100, 50) has a nonzero alpha, although the quarter centres
		// above were clear.
		assertNotEquals(0, alphas(overlay, 100, 50)[0]);
	}

	@Test
	public void squareOverlayBandsAndHidesInsideTheSquare() {
		OverlayPreview overlay = new OverlayPreview(mContext);
		overlay.setSquare(true);
		overlay.hideArea(OverlayPreview.HIDE_VERT_1);
		// Above and below a 300-wide square in 400 rows the bands are opaque (255); inside the
		// square, HIDE_VERT_1 darkens the upper half to 170 (0xAA) and leaves the lower half
		// clear.
		assertEquals("[255, 170, 0, 255]", Arrays.toString(alphas(overlay, 150, 20, 150, 190, 150, 210, 150, 380)));
	}

	@Test
	public void previewChildrenAreThreeByFourCentredAndCovering() {
		PreviewLayout layout = new PreviewLayout(mContext);
		View child = new View(mContext);
		layout.addView(child);
		layout(layout, 600, 600);
		// In a 600x600 parent, a 3:4 child 600 wide is 800 tall, centred at top (600 - 800) / 2 =
		// -100.
		assertEquals("0 -100 600 800", child.getLeft() + " " + child.getTop() + " " + child.getWidth() + " " + child.getHeight());
		layout(layout, 400, 900);
		// In a 400x900 parent, covering 900 rows needs width 900 * 3 / 4 = 675, centred at left
		// (400 - 675) / 2, where integer division gives -137.
		assertEquals("-137 0 675 900", child.getLeft() + " " + child.getTop() + " " + child.getWidth() + " " + child.getHeight());
	}

	@Test(expected = IllegalArgumentException.class)
	public void previewNeedsABoundedAxis() {
		// Both specs are UNSPECIFIED, so there is no size to cover and measuring throws
		// IllegalArgumentException.
		new PreviewLayout(mContext).measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
	}
}
