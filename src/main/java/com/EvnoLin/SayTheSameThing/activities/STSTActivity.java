package com.EvnoLin.SayTheSameThing.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.EvnoLin.SayTheSameThing.AppSettings;
import com.EvnoLin.SayTheSameThing.util.LogUtil;

import me.kiip.sdk.Poptart;

/**
 * Base of every activity: applies the stored full-screen setting (default on) when created.
 */
public class STSTActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFullscreen(getSharedPreferences(AppSettings.SETTINGS, MODE_PRIVATE)
				.getBoolean(AppSettings.SETTING_FULLSCREEN, true));
	}

	/**
	 * Sets or clears the full-screen window flag and stores the choice in the "settings"
	 * preferences.
	 */
	public void showFullscreen(boolean fullscreen) {
		getSharedPreferences(AppSettings.SETTINGS, MODE_PRIVATE).edit()
			.putBoolean(AppSettings.SETTING_FULLSCREEN, fullscreen)
			.commit();
		if (fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Kiip's reward callback; a moment without a reward gives null. The reward is only logged.
	 */
	public void onPoptart(Poptart poptart) {
		LogUtil.log("onPoptart reward=" + poptart);
	}
}
