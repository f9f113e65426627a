/*
 * Sizes every child to one 3:4 portrait box that is large enough to cover the layout, then centers
 * it so any overflow is cropped evenly on both sides. onMeasure works out the box from the spec
 * sizes and stores it in mChildWidth and mChildHeight, and onLayout reads those fields, so it
 * depends on a measure pass having run first. Children get MarginLayoutParams, and their margins
 * shrink each child inside its box. setSquare requests a new layout only when the flag actually
 * changes.
 */
package com.pellevan.XnGifParty;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class PreviewLayout extends ViewGroup {

	
	private boolean mIsSquare = false;
	private int mChildWidth;
	private int mChildHeight;
	
	public PreviewLayout(Context context) {
		super(context);
	}
	

	public PreviewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setSquare(boolean square) {
		if(mIsSquare != square){
			mIsSquare = square;
			requestLayout();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int maxWidth = widthSize - (getPaddingLeft() + getPaddingRight());
		int maxHeight = heightSize - (getPaddingTop() + getPaddingBottom());
		
		// At least one axis must be bounded; the exception fires before any child is measured.
		if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED) {
			throw new IllegalArgumentException("Layout must be constrained on at least one axis");
		}
		
		int sl;
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			sl = maxHeight;
		} else if (heightMode == MeasureSpec.UNSPECIFIED) {
			sl = maxWidth;
		} else {
			if (maxWidth < maxHeight) {
				sl = maxWidth;
			} else {
				sl = maxHeight;
			}
		}
		
		// The layout reports the parent's spec sizes, clamped by resolveSize, whatever its
		// children need.
		setMeasuredDimension(resolveSize(widthSize, widthMeasureSpec),
							 resolveSize(heightSize, heightMeasureSpec));
		
		// children keep a 3:4 aspect ratio and cover the whole layout
		int childWidth;
		int childHeight;
		// For a portrait 480x800, 3*800/4 = 600 is not below 480, so children get 600x800 and
		// overflow sideways. For a landscape 800x480, 360 < 800, so children get 800x1066 and
		// overflow vertically.
		if (3*heightSize/4 < widthSize) {
			childWidth = widthSize;
			childHeight = 4 * widthSize / 3;
		} else {
			childWidth = 3 * heightSize / 4;
			childHeight = heightSize;
		}
		mChildWidth = childWidth;
		mChildHeight = childHeight;
		
		// EXACTLY makes every child take the box size, whatever it would ask for itself.
		final int newWidthSpec = MeasureSpec.makeMeasureSpec(childWidth,
				MeasureSpec.EXACTLY);
		final int newHeightSpec = MeasureSpec.makeMeasureSpec(childHeight,
				MeasureSpec.EXACTLY);
		
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			child.measure(newWidthSpec, newHeightSpec);
		}
	}
	
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}
	
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);

			if (child.getVisibility() != GONE) {
				// The cast relies on the generateLayoutParams overrides, which give children
				// MarginLayoutParams.
				MarginLayoutParams lps = (MarginLayoutParams) child.getLayoutParams();
				int width = mChildWidth;
				int height = mChildHeight;
				
				// cx and cy go negative when the box is larger than the layout, which centers the
				// crop: a 600-wide child in 480 gives cx = -60, so it spans -60 to 540.
				int cx = (r - l - width)/2;
				int cy = (b - t - height)/2;
				child.layout(cx + lps.leftMargin, cy + lps.topMargin, cx + width - lps.rightMargin, cy + height - lps.bottomMargin);
				
				Log.d("Xn", "layout "+(r - l)+" "+(b - t)+" - "+width+" / "+height);
			}
		}
	}
}
