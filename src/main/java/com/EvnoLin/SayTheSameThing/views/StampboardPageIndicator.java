/*
 * Draws one small dot per page in a horizontal row centred in the view, with the current page's
 * dot opaque white and the others half-transparent white. setNumPages re-measures and redraws,
 * while setCurrentPage only redraws.
 */
package com.EvnoLin.SayTheSameThing.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per stamp board page, centred; the current page's dot is opaque.
 */
public class StampboardPageIndicator extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity = getResources().getDisplayMetrics().density;
	private int mNumPages;
	private int mCurrentPage;

	public StampboardPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StampboardPageIndicator(Context context) {
		super(context);
	}

	public void setNumPages(int numPages) {
		mNumPages = numPages;
		requestLayout();
		invalidate();
	}

	public void setCurrentPage(int currentPage) {
		mCurrentPage = currentPage;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each dot takes a 12dp cell.
		setMeasuredDimension(resolveSize((int) (mNumPages * 12 * mDensity), widthMeasureSpec),
				resolveSize((int) (12 * mDensity), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cell = 12 * mDensity;
		// The row's left edge plus half a cell gives the first dot's centre. With 3 pages, density
		// 1 and width 100, x is (100 - 36 + 12) / 2 = 38, so the dots sit at 38, 50 and 62.
		float x = (getWidth() - mNumPages * cell + cell) / 2;
		for (int i = 0; i < mNumPages; i++) {
			mPaint.setColor(i == mCurrentPage ? Color.WHITE : 0x80FFFFFF);
			canvas.drawCircle(x + i * cell, getHeight() / 2f, 3 * mDensity, mPaint);
		}
	}
}
