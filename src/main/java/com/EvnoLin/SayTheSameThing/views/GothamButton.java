/*
 * Button that uses the bundled rounded bold font and plays a tap-down sound when a touch starts
 * and a tap-up sound when it ends. The event is then passed on to normal Button handling. Every
 * constructor sets up the font and the shared audio player once, except in the layout editor,
 * where both are skipped.
 */
package com.EvnoLin.SayTheSameThing.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.EvnoLin.SayTheSameThing.AudioSingleton;
import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.util.LogUtil;

public class GothamButton extends Button {
	private AudioSingleton audio;
	
	public GothamButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}
	
	public GothamButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}
	
	public GothamButton(Context context) {
        super(context);
        setup(context);
    }
	
	private void setup(Context context) {
		if (!isInEditMode()) {
			this.setTypeface(Typeface.createFromAsset(context.getAssets(), "GothamRnd-Bold.otf"));
			audio = AudioSingleton.getInstance();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			LogUtil.log("GothamButton touch down");
			audio.playSoundResource(R.raw.tap_down);
			break;
		case MotionEvent.ACTION_UP:
			LogUtil.log("GothamButton touch up");
			audio.playSoundResource(R.raw.tap_up);
			break;
		}
		// The sounds are added alongside the touch handling; click handling and the return value
		// stay with Button.
		return super.onTouchEvent(event);
	}
}
