/*
 * Draws the ImageView's normal content cropped to an oval, with a decorative mask drawable on top.
 * onSizeChanged builds a white oval mask 1dp in from the sides, flush with the top and 2dp up from
 * the bottom, and sizes the overlay to the view. onDraw renders the image through ImageView into
 * an offscreen layer, then clears everything outside the oval with DST_IN. It then restores the
 * layer and draws the overlay.
 */
package com.EvnoLin.SayTheSameThing.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.EvnoLin.SayTheSameThing.R;

public class MaskedImageOverlayView extends ImageView {
	private Paint mPaint;
	private Drawable mOverlayDrawable;
	private Bitmap mCircleBitmap;
	private float oneDp;
	private boolean mMeasuredExactly;
	private boolean mBlockMeasurement;
	
	public MaskedImageOverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}
	
	public MaskedImageOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}
	
	public MaskedImageOverlayView(Context context) {
        super(context);
        setup(context);
    }
	
	private void setup(Context context) {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		mOverlayDrawable = context.getResources().getDrawable(R.drawable.home_imagemask);
		oneDp = context.getResources().getDimension(R.dimen.one);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (this.isInEditMode()) {
			canvas.drawBitmap(mCircleBitmap, 0, 0, null);
		} else {
			int sc = canvas.saveLayer(0, 0, this.getWidth(), this.getHeight(), null, Canvas.MATRIX_SAVE_FLAG |
			        Canvas.CLIP_SAVE_FLAG |
			        Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
			        Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
			        Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			// The base ImageView drawing is kept, so its scale type and drawable settings apply
			// inside the mask.
			super.onDraw(canvas);
			canvas.drawBitmap(mCircleBitmap, 0, 0, mPaint);
			canvas.restoreToCount(sc);
		}
		mOverlayDrawable.draw(canvas);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// onDraw uses this bitmap in both branches, so it has to be built before the first draw.
		mCircleBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(mCircleBitmap);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(0xffffffff);
		c.drawOval(new RectF(oneDp, 0, w-oneDp, h-oneDp*2), p);
		mOverlayDrawable.setBounds(0, 0, w, h);
	}
	
	// Flag the bitmap change so requestLayout can skip the layout pass it triggers
	@Override
	public void setImageBitmap(Bitmap bm) {
		mBlockMeasurement = true;
		super.setImageBitmap(bm);
		mBlockMeasurement = false;
	}

	
	@Override
    public void requestLayout()
    {
            // The request is passed on unless both flags are true; setImageBitmap raises
            // mBlockMeasurement only for the length of its super call.
            if (!( mBlockMeasurement && mMeasuredExactly)  )
            {
                    super.requestLayout();
            }
    }
}
