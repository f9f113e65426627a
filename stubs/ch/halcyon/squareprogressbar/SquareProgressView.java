/*
 * Stand-in for the SquareProgressView of the square progress bar library, which no registry
 * reachable here serves: a line that runs clockwise around the view's square border from the top
 * left corner, as long as the progress (0 to 100) is a share of the border.
 */
package ch.halcyon.squareprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

public class SquareProgressView extends View {

	private double mProgress;
	private final Paint mPaint = new Paint();

	public SquareProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(10 * getResources().getDisplayMetrics().density);
	}

	public void setProgress(double progress) {
		mProgress = progress;
		invalidate();
	}

	public void setColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float inset = mPaint.getStrokeWidth() / 2;
		Path border = new Path();
		border.moveTo(inset, inset);
		border.lineTo(getWidth() - inset, inset);
		border.lineTo(getWidth() - inset, getHeight() - inset);
		border.lineTo(inset, getHeight() - inset);
		border.close();
		PathMeasure measure = new PathMeasure(border, false);
		Path line = new Path();
		measure.getSegment(0, (float) (measure.getLength() * mProgress / 100), line, true);
		canvas.drawPath(line, mPaint);
	}
}
