/*
 * Draws a pill-shaped on/off switch whose track colour and knob side follow the checked state.
 * Every constructor runs setup, so a click toggles it and it asks for at least 52 by 28 dp.
 */
package com.EvnoLin.SayTheSameThing.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off switch: a click toggles it (CompoundButton). Drawn as a rounded track with the knob on
 * the right when checked.
 */
public class SwitchWidget extends CompoundButton {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public SwitchWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	public SwitchWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public SwitchWidget(Context context) {
		super(context);
		setup();
	}

	private void setup() {
		float density = getResources().getDisplayMetrics().density;
		setClickable(true);
		setMinWidth((int) (52 * density));
		setMinHeight((int) (28 * density));
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// Redraws so that the knob moves and the track recolours as soon as the state changes.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		float radius = h / 2;
		mRect.set(0, 0, getWidth(), h);
		mPaint.setColor(isChecked() ? 0xFF7CB342 : Color.GRAY);
		canvas.drawRoundRect(mRect, radius, radius, mPaint);
		mPaint.setColor(Color.WHITE);
		// The knob's centre sits one radius in from the chosen end, so it touches the track's
		// edge. Its radius is 2 pixels smaller, which leaves a thin rim of track around it.
		canvas.drawCircle(isChecked() ? getWidth() - radius : radius, radius, radius - 2, mPaint);
	}
}
