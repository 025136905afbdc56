/*
 * Shows a bitmap cropped to a circle beneath a decorative frame. onSizeChanged paints a white oval
 * mask inset 21dp and fits the overlay drawable to the view. setImageBitmap, which
 * setImageResource also uses, scales the bitmap so its shorter side equals the gameImageSize
 * dimension and centers it. onDraw draws the image into an offscreen layer, keeps only the pixels
 * under the mask, then draws the overlay on top. The image is never handed to the base ImageView,
 * whose onDraw is not called.
 */
package com.EvnoLin.SayTheSameThing.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.util.LogUtil;

public class MaskedImageGameView extends ImageView {
	private Paint mPaint;
	private Drawable mOverlayDrawable;
	private Bitmap mCircleBitmap;
	private Bitmap mImageBitmap;
	private RectF dstRct;
	private Rect srcRct;
	private float oneDp;
	private float mGoalScale;
	private float mScale;
	private boolean mMeasuredExactly;
	private boolean mBlockMeasurement;
	
	
	
	public MaskedImageGameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}
	
	public MaskedImageGameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}
	
	public MaskedImageGameView(Context context) {
        super(context);
        setup(context);
    }
	
	private void setup(Context context) {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// DST_IN keeps the destination, which is the image already in the layer, only where the
		// mask bitmap is opaque.
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		mOverlayDrawable = context.getResources().getDrawable(R.drawable.game_photomask);
		oneDp = context.getResources().getDimension(R.dimen.one);
		mGoalScale = context.getResources().getDimension(R.dimen.gameImageSize);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (this.isInEditMode()) {
			canvas.drawBitmap(mCircleBitmap, 0, 0, null);
		} else {
			// An offscreen layer keeps the masking from erasing whatever lies beneath the view.
			int sc = canvas.saveLayer(0, 0, this.getWidth(), this.getHeight(), null, Canvas.MATRIX_SAVE_FLAG |
			        Canvas.CLIP_SAVE_FLAG |
			        Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
			        Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
			        Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			if (mImageBitmap != null) {
				canvas.drawBitmap(mImageBitmap, srcRct, dstRct, null);
			}
			canvas.drawBitmap(mCircleBitmap, 0, 0, mPaint);
			canvas.restoreToCount(sc);
		}
		// Drawn after the layer is restored, so the frame itself is not masked.
		mOverlayDrawable.draw(canvas);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		LogUtil.log("MaskedImageGameView onSizeChanged");

		// The mask is rebuilt for each new size, and onDraw uses it in both branches, so it has to
		// exist before the first draw.
		mCircleBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(mCircleBitmap);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(0xffffffff);
		c.drawOval(new RectF(21*oneDp, 21*oneDp, w-21*oneDp, h-21*oneDp), p);
		mOverlayDrawable.setBounds(0, 0, w, h);
		
		// Scale the image so its shorter side matches mGoalScale, and center it in the view
		if (mImageBitmap != null) {
			float scaledWidth;
			float scaledHeight;
			if (mImageBitmap.getHeight() > mImageBitmap.getWidth()) {
				mScale = mGoalScale / mImageBitmap.getWidth();
				scaledWidth = mGoalScale;
				scaledHeight = mImageBitmap.getHeight() * mScale;
			} else {
				mScale = mGoalScale / mImageBitmap.getHeight();
				scaledWidth = mImageBitmap.getWidth() * mScale;
				scaledHeight = mGoalScale;
			}
			srcRct = new Rect(0, 0, mImageBitmap.getWidth(), mImageBitmap.getHeight());
			dstRct = new RectF((this.getWidth() - scaledWidth)/2, (this.getHeight() - scaledHeight)/2,
					this.getWidth() - (this.getWidth() - scaledWidth)/2, this.getHeight() - (this.getHeight() - scaledHeight) /2);
			
			LogUtil.log("MaskedImageGameView onSizeChanged dstRct " + dstRct.left + "," + dstRct.top + "," + dstRct.right + "," + dstRct.bottom);
		}
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		// The bitmap is kept here rather than passed to ImageView, and bm must not be null because
		// its size is read at once.
		mImageBitmap = bm;
		float scaledWidth;
		float scaledHeight;
		
		LogUtil.log("MaskedImageGameView setImageBitmap");
		LogUtil.log("MaskedImageGameView bitmap width=" + bm.getWidth());
		
		// Example with a goal of 100px: a 200x400 bitmap is taller, so mScale is 0.5 and it is
		// drawn at 100x200. In a 300x300 view, dstRct then runs from 100,50 to 200,250, and the
		// mask trims whatever lies outside the oval.
		if (bm.getHeight() > bm.getWidth()) {
			mScale = mGoalScale / bm.getWidth();
			scaledWidth = mGoalScale;
			scaledHeight = bm.getHeight() * mScale;
		} else {
			mScale = mGoalScale / bm.getHeight();
			scaledWidth = bm.getWidth() * mScale;
			scaledHeight = mGoalScale;
		}
		LogUtil.log("MaskedImageGameView mScale=" + mScale);
		LogUtil.log("MaskedImageGameView scaled width=" + scaledWidth + " height=" + scaledHeight);
		srcRct = new Rect(0, 0, bm.getWidth(), bm.getHeight());
		dstRct = new RectF((this.getWidth() - scaledWidth)/2, (this.getHeight() - scaledHeight)/2,
				this.getWidth() - (this.getWidth() - scaledWidth)/2, this.getHeight() - (this.getHeight() - scaledHeight) /2);
		
		LogUtil.log("MaskedImageGameView dstRct " + dstRct.left + "," + dstRct.top + "," + dstRct.right + "," + dstRct.bottom);
		
		invalidate();
	}

	@Override
 	public void setImageResource(int resId)
 	{
 		// Decoded resources go through the same scaling path as bitmaps.
 		setImageBitmap(BitmapFactory.decodeResource(getResources(), resId));
 	}
	
	@Override
    public void requestLayout()
    {
            // Layout is skipped only when both flags are true.
            if (!( mBlockMeasurement && mMeasuredExactly)  )
            {
                    super.requestLayout();
            }
    }
}
