/*
 * Shows the settings_screen layout on top of the shared base activity.
 */
package com.EvnoLin.SayTheSameThing.activities;

import android.os.Bundle;

import com.EvnoLin.SayTheSameThing.R;

public class SettingsActivity extends STSTActivity {
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_screen);
    }
}
