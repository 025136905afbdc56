/*
 * Draws its text along a circle inside the view instead of as normal TextView text. The circle
 * path is rebuilt on each size change, centered at the origin with a radius of half the width less
 * 6dp. onDraw moves the origin to the view's center, turns the canvas a quarter turn and draws the
 * text along the path with a copy of the text paint in the info color. In the layout editor it
 * draws the path outline instead.
 */
package com.EvnoLin.SayTheSameThing.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.util.LogUtil;

public class FriendLabelView extends TextView {
	private Path mPath;
	private Paint mPaint, mPathPaint;
	private float mDensityScale = getResources().getDisplayMetrics().density;
	
	@SuppressLint("NewApi")
	public FriendLabelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Disable HW acceleration for this view
		if (Build.VERSION.SDK_INT >= 11) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// mPaint is only built here, and onDraw only uses it outside edit mode.
		if (!isInEditMode()) {
			LogUtil.log("FriendLabelView setting font and color");
			this.setTypeface(Typeface.createFromAsset(context.getAssets(), "GothamRnd-Bold.otf"));
			mPaint = new Paint(getPaint());
			mPaint.setColor(getResources().getColor(R.color.info_text));
		}
		mPathPaint = new Paint();
		mPathPaint.setAntiAlias(true);
		mPathPaint.setColor(0x800000ff);
		mPathPaint.setStrokeWidth(3);
		mPathPaint.setStyle(Paint.Style.STROKE);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
	    // super.onDraw is not called, so the text appears only along the path; mPath must already
	    // exist from onSizeChanged.
	    canvas.translate(getWidth()/2, getHeight()/2);

	    canvas.rotate(90);
	    if (!isInEditMode()) {
	    	canvas.drawTextOnPath(this.getText().toString(), mPath, 0, 0, mPaint);
	    } else {
	    	canvas.drawPath(mPath, mPathPaint);
	    }
	    
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mPath = new Path();
		// Only the width sets the radius, so in a view taller than it is wide the circle fits the
		// width.
		mPath.addCircle(0, 0, w/2.0f - 6*mDensityScale, Path.Direction.CCW);
	}
}
