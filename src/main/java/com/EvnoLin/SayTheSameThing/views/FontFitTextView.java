/*
 * Shrinks the text size so the current text fits on one line within the view's width between
 * paddings. On each measure, text change or width change it runs a binary search over sizes with a
 * copy of the view's paint. It applies the largest size tried that measured narrower than the
 * space. Outside the layout editor the typeface is set from an asset font.
 */
package com.EvnoLin.SayTheSameThing.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class FontFitTextView extends TextView {
	private Paint mTestPaint;
	private float mDensityScale;
	private float mMaxTextSize;
	
	public FontFitTextView(Context context) {
		super(context);
		initialize(context);
	}
	
	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	
	private void initialize(Context context) {
		mTestPaint = new Paint(this.getPaint());
		mDensityScale = getResources().getDisplayMetrics().density;
		if (!isInEditMode()) {
			this.setTypeface(Typeface.createFromAsset(context.getAssets(), "GothamRnd-Bold.otf"));
		}
	}
	
	/**
	 * Sizes are in pixels: the default top is 17dp times density and the floor is 1dp. Example at
	 * density 2: the range 2 to 34 halves six times until its span is 0.5 or less, and minTextSize
	 * is applied, since it only ever moves to a size that fit. A width of 0, as before layout,
	 * changes nothing.
	 */
	private void refitText(String text, int textWidth) {
		if (textWidth > 0) {
			int availableWidth = textWidth - getPaddingLeft() - getPaddingRight();
			float maxTextSize = 17.0f * mDensityScale;
			float minTextSize = 1.0f * mDensityScale;
			if (mMaxTextSize > 0) {
				maxTextSize = mMaxTextSize;
			}
			float trySize = maxTextSize;
			
			// Copy the live paint first so that typeface and other settings match what is actually
			// drawn.
			mTestPaint.set(this.getPaint());
			while ((maxTextSize - minTextSize) > 0.5f) {
				trySize = (maxTextSize + minTextSize) / 2;
				mTestPaint.setTextSize(trySize);
				if (mTestPaint.measureText(text) >= availableWidth) {
					maxTextSize = trySize;
				}
				else {
					minTextSize = trySize;
				}
			}
			
			setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = getMeasuredHeight();
		refitText(getText().toString(), width);
		// The width is taken straight from the spec while the measured height is kept.
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		refitText(text.toString(), this.getWidth());
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Changes to height alone keep the current text size.
		if (w != oldw) {
			refitText(getText().toString(), w);
		}
	}
	
	/**
	 * Given in pixels and used from the next refit; 0 keeps the 17dp default.
	 */
	public void setMaxTextSize(float size) {
		mMaxTextSize = size;
	}
}
