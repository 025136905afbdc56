package com.EvnoLin.SayTheSameThing.activities;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.EvnoLin.SayTheSameThing.fragments.FriendsFragment;

public class FriendsActivity extends STSTActivity {

	private ProgressDialog progressDialog;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FriendsFragment friendsFrag = new FriendsFragment();
		// The fragment goes straight into the content root, so this activity inflates no layout of
		// its own. A recreated activity keeps the fragment restored from its saved state.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, friendsFrag).commit();
		
		progressDialog = null;
		
	}
	
	public void  startDialog(String message) {
		progressDialog = ProgressDialog.show(this, "", message, true);
	}
	
	public void  endDialog() {
		// onStop may have dismissed the dialog already.
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;
	}

	/**
	 * A dialog still showing is dismissed when the activity stops, so it does not outlive its
	 * window.
	 */
	public void onStop() {
		super.onStop();
		
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;
	}



}
