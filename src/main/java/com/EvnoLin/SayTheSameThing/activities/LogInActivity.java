/*
 * Runs the sign-in screen, which offers Facebook and Google+ login plus a link to the how-to-play
 * screen. On success it records the chosen network in the GameConstants singleton and starts
 * HomeScreenActivity as a fresh task. The Facebook path opens the active session, fetches the
 * signed-in Graph user and stores it. The Google+ path asks GPlusHandler to connect; a failure
 * that has a resolution launches it, and onActivityResult then reconnects or gives up. The static
 * progressDialog slot holds whichever dialog is current. The connectingFacebook and
 * connectingGPlus flags tell onActivityResult which flow a returning result belongs to.
 */
package com.EvnoLin.SayTheSameThing.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.EvnoLin.SayTheSameThing.GPlusHandler;
import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.util.LogUtil;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.common.ConnectionResult;
import com.jirbo.adcolony.AdColony;

public class LogInActivity extends STSTActivity {

	public static final String TAG = "Auth Page";
	private static final LogUtil log = new LogUtil(LogInActivity.class
			.getSimpleName());
	/**
	 * Static; it is true between onStart and onStop. The Facebook failure alert is shown only
	 * while it is set.
	 */
	static boolean active = false;
	public int mErrorCount = 0;
	/**
	 * Static single slot for the current progress or error dialog. Each step dismisses and nulls
	 * the old dialog before storing a new one, and onStop clears it.
	 */
	public static Dialog progressDialog = null;
	/**
	 * Routes onActivityResult to the Facebook session. It is set on click and cleared only when
	 * login fails.
	 */
	private boolean connectingFacebook = false;
	private boolean connectingGPlus = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		GameConstants.getInstance();
		AdColony.configure(this, "1.0", "YOUR_ADCOLONY_APP_ID");

		LogUtil.log("LogInActivity onCreate");

		ImageButton loginButton = (ImageButton) findViewById(R.id.fbLogin);
		ImageButton tipsButton = (ImageButton) findViewById(R.id.fbTipsButton);
		ImageButton gplusLoginButton = (ImageButton) findViewById(R.id.gplus_signin_button);
		TextView startText = (TextView) findViewById(R.id.fbStartText);
		TextView fbButtonText = (TextView) findViewById(R.id.fbLoginButtonText);
		TextView neverText = (TextView) findViewById(R.id.fbNeverText);
		TextView tipsText = (TextView) findViewById(R.id.fbTipsText);
		TextView gplusButtonText = (TextView) findViewById(R.id.gplusLoginButtonText);
		TextView neverTextGplus = (TextView) findViewById(R.id.gplusNeverText);

		Typeface typeface = Typeface.createFromAsset(getAssets(),
				"GothamRnd-Bold.otf");
		startText.setTypeface(typeface);
		fbButtonText.setTypeface(typeface);
		neverText.setTypeface(typeface);
		tipsText.setTypeface(typeface);
		gplusButtonText.setTypeface(typeface);
		neverTextGplus.setTypeface(typeface);

		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				progressDialog = ProgressDialog.show(LogInActivity.this, "",
						"Logging in...", true);
				connectingFacebook = true;
				// Passing true lets the SDK show its login UI, whose result comes back through
				// onActivityResult. The callback can fire for several state changes. Only an
				// opened session or a failure is acted on; other states leave the dialog showing.
				Session.openActiveSession(LogInActivity.this, true,
						new Session.StatusCallback() {

							@Override
							public void call(Session session, SessionState state,
									Exception exception) {
								if (session.isOpened()) {
									LogUtil.log("Facebook auth successful.");
									if (progressDialog != null) {
										progressDialog.dismiss();
										progressDialog = null;
									}

									// A new dialog replaces the first one while the Graph user
									// request runs.
									progressDialog = ProgressDialog.show(
											LogInActivity.this, "", "Logging in...",
											true);

									// Requests the signed-in user; the callback runs later with
									// the user or an error.
									Request.executeMeRequestAsync(
											Session.getActiveSession(),
											new Request.GraphUserCallback() {
												@Override
												public void onCompleted(GraphUser user,
														Response response) {
													if (response.getError() != null) {
														LogUtil.log("error getting user from facebook="
																+ response.getError()
																		.getErrorMessage());
														if (progressDialog != null) {
															progressDialog.dismiss();
															progressDialog = null;
														}
														// The error alert is kept in progressDialog so that
														// a later step or onStop dismisses it.
														progressDialog = new AlertDialog.Builder(
																LogInActivity.this)
																.setTitle("Error")
																.setMessage(
																		"Unable to get user info from Facebook. Please try again")
																.create();
														progressDialog.show();
													} else {
														LogUtil.log("Got graph user: "
																+ user.toString());
														GameConstants.getInstance()
																.setFbUser(user);
														GameConstants.getInstance().loginNetwork = GameConstants.LOGIN_FACEBOOK;
														startHomeActivity();
													}
												}
											});

								} else if (session.getState() == SessionState.CLOSED_LOGIN_FAILED
										|| exception != null) {

									if (progressDialog != null) {
										progressDialog.dismiss();
										progressDialog = null;
									}
									// A cancel by the user is not reported. Other failures are
									// reported only while the activity is started.
									if (active
											&& !(exception instanceof FacebookOperationCanceledException)) {
										AlertDialog.Builder dialog = new AlertDialog.Builder(
												LogInActivity.this);
										dialog.setTitle("Facebook login error!");
										dialog.setPositiveButton(R.string.ok, null);
										dialog.setCancelable(true);
										dialog.setMessage("Could not log in to Facebook! Check internet connection.");
										dialog.setIcon(android.R.drawable.ic_dialog_alert);
										dialog.create().show();
									}

									connectingFacebook = false;
								}
							}
						});

			}
		});

		tipsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(LogInActivity.this,
						HowToPlayActivity.class);
				startActivity(myIntent);
			}
		});

		gplusLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Set before connecting so that a resolution result reaching onActivityResult goes
				// to the Google+ branch.
				connectingGPlus = true;
				progressDialog = ProgressDialog.show(LogInActivity.this, "",
						"Logging in...", true);

				GPlusHandler.getInstance().connect(gPlusConnectionListener);
			}
		});
	}
	
	/**
	 * While a Google+ connection is pending, for example on return from a resolution screen, a new
	 * cancellable dialog is shown, since onStop dropped the earlier one.
	 */
	protected void onResume() {
		super.onResume();
		if(connectingGPlus) {
			progressDialog = ProgressDialog.show(LogInActivity.this, "",
					"Talking to Google+...", true);
			progressDialog.setCancelable(true);
		}
	}

	public void onPause() {
		super.onPause();
		AdColony.pause();
	}

	protected void onStart() {
		super.onStart();
		active = true;
	}

	/**
	 * Dismisses whichever dialog is current so that none stays attached once the activity leaves
	 * the screen.
	 */
	public void onStop() {
		super.onStop();
		active = false;
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Routes results: Facebook login first, then the return from a Google+ resolution, which a
	 * cancel ends. Anything else only drops the dialog.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		log.d("onActivityResult");
		if (connectingFacebook) {
			// The Facebook session needs this result to finish the login begun by
			// openActiveSession.
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
		} else if(connectingGPlus) {
			//we're here because we tried to resolve a connection failure
			GPlusHandler.getInstance().clearConnectionResult();
			
			// Only REQUEST_CODE_RESOLVE_ERR is handled here. RESULT_OK retries the connection, and
			// RESULT_CANCELED ends the Google+ flow. Any other result leaves the flag and the
			// dialog as they are.
			if (requestCode == GPlusHandler.REQUEST_CODE_RESOLVE_ERR
					&& resultCode == RESULT_OK) {
				// try connecting again
				GPlusHandler.getInstance().connect(
						gPlusConnectionListener);
			} else if (requestCode == GPlusHandler.REQUEST_CODE_RESOLVE_ERR
					&& resultCode == RESULT_CANCELED) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				connectingGPlus = false;
			}
		} else {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	/**
	 * onConnected marks Google+ as the login network and goes home. onError either starts a
	 * resolution, whose outcome arrives in onActivityResult under REQUEST_CODE_RESOLVE_ERR, or
	 * drops the dialog.
	 */
	protected GPlusHandler.OnGPlusConnectedListener gPlusConnectionListener = new GPlusHandler.OnGPlusConnectedListener(){
		@Override
		public void onConnected() {
			log.d("OnGPlusConnectedListener onConnected");
			GameConstants.getInstance().loginNetwork = GameConstants.LOGIN_GPLUS;
			startHomeActivity();
		}

		@Override
		public void onError(ConnectionResult connectionResult) {
			log.d("OnGPlusConnectedListener onError");
			if (connectionResult.hasResolution()) {
				try {
					connectionResult.startResolutionForResult(LogInActivity.this,
							GPlusHandler.REQUEST_CODE_RESOLVE_ERR);
				} catch (IntentSender.SendIntentException e) {
					 log.d("SendIntentException: " + e.toString());
				}
			}
			else {
				// no resolution is available, so stop waiting for the connection
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		}
	};
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TASK needs API level 11; the annotation silences lint's check for it.
	 */
	@SuppressLint("NewApi")
	private void startHomeActivity() {
		Intent myIntent = new Intent(LogInActivity.this,
				HomeScreenActivity.class);
		// Together the flags make the home screen the root of a new task, so Back does not return
		// to the login screen.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(myIntent);
	}

}
