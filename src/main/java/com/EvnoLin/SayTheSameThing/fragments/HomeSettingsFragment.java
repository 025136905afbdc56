/*
 * Shows the settings screen: it inflates the layout, labels the user id with a bundled font, and
 * wires the back, about and feedback buttons and four switches to one private SharedPreferences
 * file. The view and the sound and show-photo listeners are built in onCreateView. The preferences
 * and their editor are opened only in onActivityCreated, which restores every switch from its
 * stored value before attaching the notification and fullscreen listeners. Each switch change is
 * committed at once and also passed on, to the audio singleton, a background task or a host
 * activity method.
 */
package com.EvnoLin.SayTheSameThing.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.EvnoLin.SayTheSameThing.AppSettings;
import com.EvnoLin.SayTheSameThing.AudioSingleton;
import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.activities.HomeScreenActivity;
import com.EvnoLin.SayTheSameThing.activities.STSTActivity;
import com.EvnoLin.SayTheSameThing.tasks.ToggleShowsPhotoTask;
import com.EvnoLin.SayTheSameThing.util.LogUtil;
import com.EvnoLin.SayTheSameThing.views.SwitchWidget;
import com.apptentive.android.sdk.Apptentive;

public class HomeSettingsFragment extends Fragment {
	
	private ImageButton backButton = null;
	private Button feedbackButton = null;
	private Button aboutButton = null;
	private TextView userId = null;
	private SwitchWidget soundSwitch = null;
	private SwitchWidget notificationSwitch = null;
	private SwitchWidget showsPhotoSwitch = null;
	private SwitchWidget fullscreenSwitch;
	
	/**
	 * Opened in onActivityCreated, so this and the editor stay null until then, and every switch
	 * listener reads or writes through them.
	 */
	private SharedPreferences mSettings;
	private SharedPreferences.Editor mSettingsEditor;
	
	public HomeSettingsFragment() {
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	RelativeLayout layout = (RelativeLayout) inflater.inflate(
    			R.layout.settings_screen, null);
    	backButton = (ImageButton) layout.findViewById(R.id.settingsBackButton);
    	feedbackButton = (Button) layout.findViewById(R.id.settingsFeedbackButton);
    	aboutButton = (Button) layout.findViewById(R.id.settingsAboutButton);
    	notificationSwitch = (SwitchWidget) layout.findViewById(R.id.switchNotifications);
    	soundSwitch = (SwitchWidget) layout.findViewById(R.id.switchSound);
    	fullscreenSwitch = (SwitchWidget) layout.findViewById(R.id.switchFullscreen);
    	showsPhotoSwitch = (SwitchWidget) layout.findViewById(R.id.switchShowsPhoto);
    	userId = (TextView) layout.findViewById(R.id.settingUserId);
    	// The font asset is loaded on each view creation and is applied only to the user id label.
    	Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "GothamRnd-Bold.otf");
        userId.setTypeface(typeface);
        userId.setText("USER ID " + GameConstants.getInstance().USER_ID);
        
    	aboutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String url = "http://about.example/appabout";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);					
			}
		});
    	// Closing is left to the host, which must be a HomeScreenActivity or this cast fails.
    	backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((HomeScreenActivity)getActivity()).closeSettings();
			}
		});
    	
    	feedbackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Apptentive.getFeedbackModule().forceShowFeedbackDialog(getActivity());
			}
		});
    	
    	// Persists the choice and also applies it straight away to the shared audio singleton.
    	soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LogUtil.log("Sound setting=" + isChecked);
				mSettingsEditor.putBoolean(AppSettings.SETTING_SOUND, isChecked);
				mSettingsEditor.commit();
				AudioSingleton.getInstance().setPlaySound(isChecked);
				
			}
		});
    	showsPhotoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LogUtil.log("showsPhoto setting=" + isChecked);

				// The task runs only when a stored value exists and differs. For example, stored
				// true with the switch turned off commits false and runs
				// ToggleShowsPhotoTask(false), while setting the value already stored does
				// nothing. With no stored value yet, the choice is only saved and no task runs.
				if(mSettings.contains(AppSettings.SETTING_SHOWS_PHOTO)) {
					if(mSettings.getBoolean(AppSettings.SETTING_SHOWS_PHOTO, true) != isChecked) {
						mSettingsEditor.putBoolean(AppSettings.SETTING_SHOWS_PHOTO, isChecked);
						mSettingsEditor.commit();
						ToggleShowsPhotoTask setShows = new ToggleShowsPhotoTask();
						setShows.execute(isChecked);
					}
				} else {
					mSettingsEditor.putBoolean(AppSettings.SETTING_SHOWS_PHOTO, isChecked);
					mSettingsEditor.commit();
				}
			}
		});
    	
    	// Consuming every touch on the root keeps taps from passing through the settings screen to
    	// views behind it.
    	layout.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
    	return layout;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// Must come before updateSwitches and before any listener that uses the editor can fire.
    	mSettings =  getActivity().getSharedPreferences(AppSettings.SETTINGS, Context.MODE_PRIVATE);
    	mSettingsEditor = mSettings.edit();
    	
    	// Runs before the notification and fullscreen listeners exist, so restoring their saved
    	// state does not call toggleNotifications or showFullscreen.
    	updateSwitches();
    	
		// The host's notification toggle runs first and the choice is committed after it; the host
		// must be a HomeScreenActivity.
		notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				((HomeScreenActivity)getActivity()).toggleNotifications(isChecked);
				mSettingsEditor.putBoolean(AppSettings.SETTING_NOTIFICATIONS, isChecked);
				mSettingsEditor.commit();
			}
		});
		// The fullscreen choice is committed before the host applies it; the host must be an
		// STSTActivity.
		fullscreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LogUtil.log("Fullscreen setting=" + isChecked);
				mSettingsEditor.putBoolean(AppSettings.SETTING_FULLSCREEN, isChecked);
				mSettingsEditor.commit();
				((STSTActivity)getActivity()).showFullscreen(isChecked);
			}
		});
    }
    
    /**
     * Each preference defaults to true when its key was never stored, so with no saved settings
     * every switch shows as on.
     */
    private void updateSwitches() {
    	notificationSwitch.setChecked(mSettings.getBoolean(AppSettings.SETTING_NOTIFICATIONS, true));
    	soundSwitch.setChecked(mSettings.getBoolean(AppSettings.SETTING_SOUND, true));
    	showsPhotoSwitch.setChecked(mSettings.getBoolean(AppSettings.SETTING_SHOWS_PHOTO, true));
    	fullscreenSwitch.setChecked(mSettings.getBoolean(AppSettings.SETTING_FULLSCREEN, true));
    }
}
