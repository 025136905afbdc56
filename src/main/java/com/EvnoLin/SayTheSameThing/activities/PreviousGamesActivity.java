package com.EvnoLin.SayTheSameThing.activities;

import android.os.Bundle;

import com.EvnoLin.SayTheSameThing.fragments.PreviousGamesFragment;

public class PreviousGamesActivity extends STSTActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		PreviousGamesFragment fragment = new PreviousGamesFragment();
		// No layout is set; the fragment fills android.R.id.content. A recreated activity keeps the
		// fragment restored from its saved state.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment).commit();
	}
}
