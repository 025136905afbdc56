package com.EvnoLin.SayTheSameThing;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.EvnoLin.SayTheSameThing.util.LogUtil;

import java.util.HashMap;

/**
 * A simple AudioManager class intending to be used as a Singleton. Anytime you
 * need a sound, just use AudioSingleton.getInstance.playSoundResource(R.raw.MYSOUND);
 * After its used once, the idea is that it will stay in memory and can be instantly recalled.
 *
 */
public class AudioSingleton implements MediaPlayer.OnCompletionListener {
	/**
	 * Created lazily by getInstance. The constructor reads preferences through STSTApplication, so
	 * the application instance must exist before the first call.
	 */
	private static AudioSingleton INSTANCE = null;
	private HashMap<Integer, Integer> loadedSounds = new HashMap<Integer, Integer>();
	/**
	 * Up to 10 simultaneous streams on the music stream.
	 */
	private SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
	protected boolean soundLoaded;
	
	private SharedPreferences mPrefs;
	/**
	 * Read once from SETTING_SOUND (default true); later changes only arrive through setPlaySound.
	 */
	private boolean playSound; // control sound

	private AudioSingleton() {
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				soundLoaded = true;
			}
		});
		mPrefs = STSTApplication.getInstance().getSharedPreferences(AppSettings.SETTINGS, Context.MODE_PRIVATE);
		playSound = mPrefs.getBoolean(AppSettings.SETTING_SOUND, true);
		
	}

	public static AudioSingleton getInstance() {
		if (INSTANCE == null)
			INSTANCE = new AudioSingleton();

		return INSTANCE;
	}
	
	public void setPlaySound(boolean play) {
		playSound = play;
	}

	public void playSoundResource(final int id) {

		// these two are played through MediaPlayer instead of the SoundPool
		if (id == R.raw.welcome || id == R.raw.win) {
			if (playSound) {
				MediaPlayer mp = MediaPlayer.create(STSTApplication.getInstance(), id);
				// MediaPlayer.create returns null when it fails, so playback is skipped through
				// the catch.
				try {
					mp.setLooping(false);
					mp.setOnCompletionListener(this);
					mp.start();
				} catch (NullPointerException ex) {
					// No problem. This is handy for disabling sounds.
				}
			}
			return;

		}

		// The first request for a resource loads it and plays it from the load-complete callback,
		// which plays the sample that finished loading; later requests replay the cached sample id.
		if (loadedSounds.containsKey(id)) {
			LogUtil.log("AudioSingleton playSoundResource using stored sound");
			playSound(loadedSounds.get(id));
		} else {
			LogUtil.log("AudioSingleton playSoundResource loading sound");
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					playSound(sampleId);
				}
			});
			loadedSounds.put(id, soundPool.load(STSTApplication.getInstance(), id, 1));
		}
	}

	public void playSound(int soundId) {
		if (playSound) {
			AudioManager audioManager = (AudioManager) STSTApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
			float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Scales playback to the current music volume, e.g. 6 of 15 gives 0.4.
			float volume = actualVolume / maxVolume;
			// Priority 1, no loop, normal rate.
			soundPool.play(soundId, volume, volume, 1, 0, 1f);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.release();
	}
}
