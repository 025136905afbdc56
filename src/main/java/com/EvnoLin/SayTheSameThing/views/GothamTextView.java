/*
 * A TextView that sets its typeface from the GothamRnd-Bold.otf asset when it is constructed.
 */
package com.EvnoLin.SayTheSameThing.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the asset font.
 */
public class GothamTextView extends TextView {

	/**
	 * All three constructors end in setup, so the font applies whether the view is inflated from
	 * XML or created in code.
	 */
	public GothamTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	public GothamTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public GothamTextView(Context context) {
		super(context);
		setup(context);
	}

	/**
	 * The font is loaded only outside edit mode.
	 */
	private void setup(Context context) {
		if (!isInEditMode()) {
			this.setTypeface(Typeface.createFromAsset(context.getAssets(), "GothamRnd-Bold.otf"));
		}
	}
}
