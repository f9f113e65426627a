/*
 * Draws an overlay on top of a preview: an optional rule-of-thirds grid, opaque bars that cut the
 * view down to a centered square, and a translucent shade over one half of the visible area. The
 * setters only store their flag and call invalidate, so each change takes effect on the next
 * onDraw, which rebuilds every shape from the current view size.
 */
package com.pellevan.XnGifParty;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class OverlayPreview extends View {
	
	/**
	 * These values pick which half onDraw dims; HIDE_NONE or any value outside them dims nothing.
	 */
	public static int HIDE_NONE   = 0;
	public static int HIDE_HORZ_1 = 1;
	public static int HIDE_HORZ_2 = 2;
	public static int HIDE_VERT_1 = 3;
	public static int HIDE_VERT_2 = 4;
	
	private boolean mIsSquare = false;
	private boolean mUseGrid = true;
	private int mHiddenArea = HIDE_NONE;
	
	public OverlayPreview(Context context) {
		super(context);
	}
	
	public OverlayPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setUseGrid(boolean use) {
		mUseGrid = use;
		invalidate();
	}
	
	public void hideArea(int area) {
		mHiddenArea = area;
		invalidate();
	}
	
	public void setSquare(boolean square) {
		mIsSquare = square;
		invalidate();
	}
	
	public boolean isSquare() {
		return mIsSquare;
	}
	
	@Override
    public void onDraw(Canvas canvas) {
		// diff is half the gap between the long and short sides, so one bar of that size at each
		// end leaves a centered square; for example, 480x800 gives diff 160.
		int diff = (Math.max(getWidth(), getHeight()) - Math.min(getWidth(), getHeight())) / 2;
		Paint paint = new Paint();
		paint.setColor(0xFF000000);
		
		if (mUseGrid) {
			paint.setColor(0x88FFFFFF);
			
			canvas.drawLine(getWidth() / 3, 0, getWidth() / 3, getHeight(), paint);
			canvas.drawLine(getWidth() * 2 / 3, 0, getWidth() * 2 / 3, getHeight(), paint);
			canvas.drawLine(0, getHeight() / 3, getWidth(), getHeight() / 3, paint);
			canvas.drawLine(0, getHeight() * 2 / 3, getWidth(), getHeight() * 2 / 3, paint);
		}
		paint.setColor(0xFF000000);
		
		// Bars run across the top and bottom on a portrait view and down the sides otherwise; a
		// square view gets diff 0 and so zero-size bars.
		Rect r1, r2;
		if (getWidth() < getHeight()) {
			r1 = new Rect(0, 0, getWidth(), diff);
			r2 = new Rect(0, getHeight() - diff, getWidth(), getHeight());
		} else {
			r1 = new Rect(0, 0, diff, getHeight());
			r2 = new Rect(getWidth() - diff, 0, getWidth(), getHeight());
		}
		// For a portrait view in square mode, top and bottom become the inner edges of the bars
		// (160 and 640 for 480x800), so the shaded half stays inside the square.
		int top = 0, bottom = getHeight();
		
		if (mIsSquare) {
			canvas.drawRect(r1, paint);
	    	canvas.drawRect(r2, paint);
	    	top = r1.bottom;
	    	bottom = r2.top;
		}
		
		paint.setColor(0xAA000000);
		
		// r3 stays empty for HIDE_NONE or an unknown value, and the isEmpty check then skips
		// drawing; for example, HIDE_VERT_1 with top 160 and bottom 640 shades rows 160 to 400.
		Rect r3 = new Rect();
		if (mHiddenArea == HIDE_HORZ_1) {
			r3 = new Rect(0, top, getWidth() / 2, bottom);
		} else if (mHiddenArea == HIDE_HORZ_2) {
			r3 = new Rect(getWidth() / 2, top, getWidth(), bottom);
		} else if (mHiddenArea == HIDE_VERT_1) {
			r3 = new Rect(0, top, getWidth(), top + (bottom-top)/2);
		}
		else if (mHiddenArea == HIDE_VERT_2) {
			r3 = new Rect(0, top + (bottom-top)/2, getWidth(), bottom);
		}
	    
	    if(!r3.isEmpty())
	    	canvas.drawRect(r3, paint);
    }
}
