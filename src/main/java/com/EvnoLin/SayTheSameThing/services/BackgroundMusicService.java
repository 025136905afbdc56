package com.EvnoLin.SayTheSameThing.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.EvnoLin.SayTheSameThing.R;

/**
 * Plays the welcome music once while the service is started; stopping the service stops it.
 */
public class BackgroundMusicService extends Service {

	private MediaPlayer mPlayer;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mPlayer == null) {
			// create returns null when the sound cannot be prepared.
			mPlayer = MediaPlayer.create(this, R.raw.welcome);
			if (mPlayer != null) {
				mPlayer.start();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}
}
