package com.EvnoLin.SayTheSameThing.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.EvnoLin.SayTheSameThing.Stamp;

/**
 * Shows a text stamp: its text in the asset font, in the stamp's colour when it has one.
 */
public class StampTextView extends TextView {

	public StampTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public StampTextView(Context context) {
		super(context);
		setup(context);
	}

	private void setup(Context context) {
		if (!isInEditMode()) {
			this.setTypeface(Typeface.createFromAsset(context.getAssets(), "GothamRnd-Bold.otf"));
		}
	}

	public void setStamp(Stamp stamp) {
		setText(stamp.getText());
		// hex_color comes as "RRGGBB" or "#RRGGBB"; without one the view keeps its own colour.
		String hex = stamp.getHexColor();
		if (hex != null) {
			setTextColor(Color.parseColor(hex.startsWith("#") ? hex : "#" + hex));
		}
	}
}
