/*
 * Reads the invite_codes query parameter from the launching URI and appends it to a
 * comma-separated list kept in private shared preferences. It then opens SplashActivity as a new
 * task.
 */
package com.EvnoLin.SayTheSameThing.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.EvnoLin.SayTheSameThing.AppSettings;

public class ParseEmailInviteActivity extends STSTActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String inviteCode = getIntent().getData().getQueryParameter("invite_codes");
		if(inviteCode != null && inviteCode.length() > 0) {
			SharedPreferences settings = getSharedPreferences(AppSettings.SETTINGS, MODE_PRIVATE);
			SharedPreferences.Editor settingsEditor = settings.edit();
			String codes = settings.getString(AppSettings.SETTING_INVITE_CODES,"");
			// The list is joined with commas: stored "a1" plus new "b2" becomes "a1,b2", and a
			// first code is stored with no leading comma.
			if(codes.length()>0) {
				codes += ","+inviteCode;
			} else {
				codes = inviteCode;
			}
			
			settingsEditor.putString(AppSettings.SETTING_INVITE_CODES, codes);
			// commit writes synchronously, so the codes are saved before SplashActivity starts.
			settingsEditor.commit();
		}
		
		Intent myIntent = new Intent(this, SplashActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(myIntent);
	}
}
