/*
 * Plays a tap-down sound when a touch starts and a tap-up sound when it ends. It then hands the
 * event to the normal ImageButton handling, so clicks and pressed states still work. The audio
 * player comes from the shared AudioSingleton, fetched once at construction except in the layout
 * editor.
 */
package com.EvnoLin.SayTheSameThing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.EvnoLin.SayTheSameThing.AudioSingleton;
import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.util.LogUtil;

public class AudibleImageButton extends ImageButton {
	private AudioSingleton audio;
	
	public AudibleImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}
	
	public AudibleImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}
	
	public AudibleImageButton(Context context) {
        super(context);
        setup(context);
    }
	
	private void setup(Context context) {
		if (!isInEditMode()) {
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
		// The sound is added alongside the touch handling; the return value and the click behavior
		// both come from the base class.
		return super.onTouchEvent(event);
	}
}
