package com.EvnoLin.SayTheSameThing.util;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays the frames of another AnimationDrawable once and calls onAnimationFinish() when the last
 * frame's time is over. stop() before then cancels the call.
 */
public abstract class FrameAnimator extends AnimationDrawable {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mFinish = new Runnable() {
		public void run() {
			onAnimationFinish();
		}
	};
	private long mTotalDuration = 0;

	public FrameAnimator(AnimationDrawable source) {
		for (int i = 0; i < source.getNumberOfFrames(); i++) {
			addFrame(source.getFrame(i), source.getDuration(i));
			mTotalDuration += source.getDuration(i);
		}
		setOneShot(true);
	}

	@Override
	public void start() {
		if (!isRunning()) {
			mHandler.removeCallbacks(mFinish);
			mHandler.postDelayed(mFinish, mTotalDuration);
		}
		super.start();
	}

	@Override
	public void stop() {
		mHandler.removeCallbacks(mFinish);
		super.stop();
	}

	public abstract void onAnimationFinish();
}
