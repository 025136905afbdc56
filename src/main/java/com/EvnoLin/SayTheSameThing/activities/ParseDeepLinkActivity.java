/*
 * Handles a Google+ deep link: it reads the deep-link ID from the launching intent. A
 * "partner/<id>" link either creates a game with that partner and opens GameScreenActivity, when
 * an auth token exists, or stores the partner ID and sends the user to SplashActivity to log in.
 * Any other link goes straight to SplashActivity. While a game is being created, onPause hides the
 * progress dialog and onResume shows it again. onDestroy cancels the pending task.
 */
package com.EvnoLin.SayTheSameThing.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.tasks.CreateGameTask;
import com.EvnoLin.SayTheSameThing.util.LogUtil;
import com.google.android.gms.plus.PlusShare;

public class ParseDeepLinkActivity extends Activity {
	private static final LogUtil log = new LogUtil(ParseDeepLinkActivity.class
			.getSimpleName());

	private ProgressDialog progressDialog;
	private boolean showDialog;

	private CreateGameTask createGameTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.d("onCreate");

		String deepLinkId = PlusShare.getDeepLinkId(getIntent());
		parseDeepLinkId(deepLinkId);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows the creating-game dialog again after onPause dismissed it; one still showing
		// stays as it is.
		if (showDialog) {
			progressDialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		if (createGameTask != null) {
			createGameTask.cancel(false);
		}
		super.onDestroy();
	}

	private void parseDeepLinkId(String deepLinkId) {
		log.d("parse deep link id " + deepLinkId);
		// "partner/" is 8 characters, so the length check ensures a non-empty ID; "partner/42"
		// gives "42".
		if (deepLinkId != null && deepLinkId.startsWith("partner/") && deepLinkId.length() > 8) {
			String partnerId = deepLinkId.substring(8);
			log.d("partnerId="+partnerId);
			if (GameConstants.getInstance().AUTH_TOKEN != null) {
				log.d("create game");
				showDialog = true;
				progressDialog = ProgressDialog.show(ParseDeepLinkActivity.this,
						"", "Creating game...", true);
				// The response is read as follows: -1 means failure (toast, then splash), 0 goes
				// to splash, and any other value is a game ID. For example, 57 opens
				// GameScreenActivity with GID "57".
				createGameTask = new CreateGameTask(partnerId,
						"NORMAL") {
					@Override
					protected void onPostExecute(Integer response) {
						super.onPostExecute(response);
						log.d("createGameTask onPostExecute response="+response);

						// Dismissed before the cancel check so the dialog closes whatever the
						// outcome.
						progressDialog.dismiss();

						// A task cancelled by onDestroy does not navigate anywhere.
						if (!createGameTask.isCancelled()) {
							if (response != -1) {
								if (response != 0) {
									log.d("Start game activity");
									Intent myIntent = new Intent(
											ParseDeepLinkActivity.this,
											GameScreenActivity.class);
									myIntent.putExtra("GID", String.valueOf(response));
									startActivity(myIntent);
									finish();
								} else {
									startSplashActivity();
								}
							} else {
								Toast.makeText(
										ParseDeepLinkActivity.this,
										"There was an error starting this game! Sorry!",
										Toast.LENGTH_LONG).show();
								startSplashActivity();
							}
						}
					}
				};
				createGameTask.execute();
			} else {
				//we need to log in first
				GameConstants.getInstance().setDeepLinkPartnerId(partnerId);
				startSplashActivity();
			}
		} else {
			startSplashActivity();
		}
	}
	
	/**
	 * Finishing removes this screenless router from the back stack.
	 */
	private void startSplashActivity() {
		log.d("startSplashActivity");
		startActivity(new Intent(ParseDeepLinkActivity.this,
				SplashActivity.class));
		finish();
	}

}
