/*
 * Runs the home screen: it logs into the game server when no auth token is held, and then either
 * creates a game for a pending deep-link partner or loads the current game list. Game fetches run
 * as CurrentGamesTask instances. getGames takes a fetched list, where null means a failure, and
 * updateComplete chains a delayed fetch while the static updateGames flag is set. That flag is set
 * only when push notifications are off (mPolling). With notifications on, a notification listener
 * starts each fresh fetch instead. onPause drops the listeners and stops fetching, and onResume
 * shows cached games and reloads once a token exists.
 */
package com.EvnoLin.SayTheSameThing.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.EvnoLin.SayTheSameThing.AppSettings;
import com.EvnoLin.SayTheSameThing.GCMHandler;
import com.EvnoLin.SayTheSameThing.GPlusHandler;
import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.GameInfo;
import com.EvnoLin.SayTheSameThing.GameNotification;
import com.EvnoLin.SayTheSameThing.NotificationHandler;
import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.fragments.FriendsFragment;
import com.EvnoLin.SayTheSameThing.fragments.HomeScreenFragment;
import com.EvnoLin.SayTheSameThing.fragments.HomeSettingsFragment;
import com.EvnoLin.SayTheSameThing.tasks.CreateGameTask;
import com.EvnoLin.SayTheSameThing.tasks.CurrentGamesTask;
import com.EvnoLin.SayTheSameThing.tasks.GCMRegistrationIdTask;
import com.EvnoLin.SayTheSameThing.tasks.LogInTask;
import com.EvnoLin.SayTheSameThing.tasks.SayTheSameThingTask;
import com.EvnoLin.SayTheSameThing.util.LogUtil;
import com.EvnoLin.SayTheSameThing.util.NoticeUtil;
import com.apptentive.android.sdk.Apptentive;
import com.facebook.Session;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.jirbo.adcolony.AdColony;

import java.util.List;

import org.json.JSONObject;

/**
 * GameConstants holds this activity as its notice listener only between onResume and onPause.
 */
public class HomeScreenActivity extends STSTActivity implements GameConstants.OnNoticeListener {

	/**
	 * Settings preferences; loadGames reads the notifications setting again on every call, so a
	 * changed setting takes effect on the next load.
	 */
	private SharedPreferences mPrefs;

	private LogUtil log = new LogUtil(HomeScreenActivity.class.getSimpleName());

	/**
	 * Passed into every new CurrentGamesTask. loadAllGames sets these flags and onResume clears
	 * them, so they last only until the activity comes back to the front.
	 */
	private boolean allWaiting;
	private boolean allSay;
	
	private GameConstants mGameConstants;
	/**
	 * Static, so it is shared by every instance of this activity. startUpdating copies mPolling
	 * into it, stopUpdating clears it, and updateComplete reads it to decide whether to chain
	 * another fetch.
	 */
	private static boolean updateGames = false;
	/**
	 * True when notifications are turned off, so fetches must repeat on their own.
	 */
	private boolean mPolling;
	/**
	 * Static reference to the most recently started fetch, which is the one that stopUpdating and
	 * nudgeGame cancel.
	 */
	private static CurrentGamesTask currentGamesTask = null;

	/**
	 * Registered by loadGames and toggleNotifications when notifications are on, and removed in
	 * onPause; each notification triggers one immediate fetch.
	 */
	private NotificationHandler.OnNotificationListener notificationListener = new NotificationHandler.OnNotificationListener() {

		@Override
		public boolean onNotification(GameNotification notification) {
			LogUtil.log("GameScreenActivity consuming notification");
			startUpdating();
			return true;
		}

	};
	
	/**
	 * At most one dialog is tracked; endDialog dismisses it and sets the field to null, so
	 * repeated calls do nothing.
	 */
	private ProgressDialog progressDialog = null;
	private static final String POP_SETTINGS = "pop_settings";
	private static final String POP_PREVIOUS = "pop_previous";
	private static final String POP_FRIENDS = "pop_friends";
	
	private static final String TAG_SETTINGS = "settings";
	private HomeSettingsFragment mSettingsFragment;
	private HomeScreenFragment mHomeFragment;
	private FriendsFragment mFriendsFragment;
	private AlertDialog connectionAlert = null;
	private Fragment mShowingFragment;
	private CreateGameTask createGameTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.d("HomeActivity onCreate start");
		AdColony.configure(this, "1.0", "YOUR_ADCOLONY_APP_ID");
		setContentView(R.layout.activity_home);

		mGameConstants = GameConstants.getInstance();
		
		// Clears the unread counter and the stored message text each time the activity is created.
		log.d("reset notification count");
		SharedPreferences notifications_prefs = getSharedPreferences(
				AppSettings.NOTIFICATIONS, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = notifications_prefs.edit();
		edit.putInt(AppSettings.NOTIFICATIONS_UNREAD, 0);
		edit.putString(AppSettings.NOTIFICATIONS_MESSAGES, "");
		edit.commit();
		
		mHomeFragment = (HomeScreenFragment) getSupportFragmentManager().findFragmentById(R.id.homeFragment);
		
		mPrefs = getSharedPreferences(AppSettings.SETTINGS, MODE_PRIVATE);
		// mPolling is the inverse of the notifications setting, which defaults to on, so a fresh
		// install does not poll.
		if (mPrefs.getBoolean(AppSettings.SETTING_NOTIFICATIONS, true))
			mPolling  = false;
		else
			mPolling = true;
		
		Apptentive.onCreate(this, savedInstanceState);
		
		
		// Login runs only without a token; when a token is present, the loadGames call in onResume
		// does the first fetch instead.
		if (mGameConstants.AUTH_TOKEN == null) {

			log.d("run LogInTask");
			
			final LogInTask logInTask = new LogInTask(this);
			logInTask.setOnCompleteListener(new SayTheSameThingTask.OnCompleteListener<Boolean>() {

				@Override
				public void onComplete(Boolean success) {
					if (success) {
						if (GCMHandler.isGcmEnabled())
							GCMHandler.register(getApplicationContext());
						
						LogUtil.log("user successfully logged in");
						// A pending deep-link partner skips the game list and goes straight to
						// creating a game with that partner.
						String partner_id = GameConstants.getInstance().getDeepLinkPartnerId();
						if (partner_id != null) {
							
							endDialog();
							createGame(partner_id);
						}
						else  {
							loadGames();
							setupAds();
						}
					}
					else {
						// Failure path: show the server's message if one was given, otherwise a
						// generic string, then clear any Facebook session and return to the login
						// screen through logout.
						if (progressDialog != null)
							progressDialog.dismiss();

						Toast toast;
						if (logInTask.errorMsg != null)
							toast = Toast.makeText(getApplicationContext(), "Could not log into game server: " + logInTask.errorMsg,Toast.LENGTH_LONG);
						else
							toast = Toast.makeText(getApplicationContext(), R.string.login_error_gameserver,Toast.LENGTH_LONG);
						toast.show();
						
						if (Session.getActiveSession() != null)
							Session.getActiveSession().closeAndClearTokenInformation();
						logout();
					}
				}
			});
			logInTask.setOnExceptionListener(new SayTheSameThingTask.OnExceptionListener() {

				@Override
				public void onException(Exception exception) {
					// Same teardown as a failed login, but it shows the exception's message.
					if (progressDialog != null)
						progressDialog.dismiss();

					Toast toast = Toast.makeText(getApplicationContext(), "Error logging into game server: " + exception.getLocalizedMessage(),Toast.LENGTH_LONG);
					toast.show();
					
					if (Session.getActiveSession() != null)
						Session.getActiveSession().closeAndClearTokenInformation();
					logout();
					
				}
			});
			
			logInTask.execute();
		}
		
		
		log.d("TIMING HomeActivity onCreate end");
	}
	
	/**
	 * Outcomes of ret_gid: -1 shows an error toast and falls back to the list, and 0 falls back
	 * silently. Any other id, for example 42, opens GameScreenActivity with GID "42" and finishes
	 * this activity.
	 */
	protected void createGame(String partner_id) {
		endDialog();
		progressDialog = ProgressDialog.show(this, "", "Creating game...", true);
		createGameTask = new CreateGameTask(partner_id, "NORMAL") {

			@Override
			protected void onPostExecute(Integer ret_gid) {
				super.onPostExecute(ret_gid);
				endDialog();
				if ( !createGameTask.isCancelled()) {
					if (ret_gid == -1) {
						Toast.makeText(HomeScreenActivity.this, "There was an error starting this game! Sorry!", Toast.LENGTH_LONG).show();
						loadGames();
						setupAds();
					}
					else if (ret_gid == 0) {
						loadGames();
						setupAds();
					}
					else {
						Intent myIntent = new Intent(HomeScreenActivity.this, GameScreenActivity.class);
						myIntent.putExtra("GID", String.valueOf(ret_gid));
						startActivity(myIntent);
						finish();
					}
				}
			}
		};
		createGameTask.execute();
	}
	
	/**
	 * Ads are on unless the "store" preference show_ads is false. A new ad is requested only when
	 * the view is not already visible, so the repeated calls from onResume and the login callback
	 * do not reload it.
	 */
	private void setupAds() {
		SharedPreferences prefs = getSharedPreferences("store", MODE_PRIVATE);
		AdView adView = (AdView) findViewById(R.id.adHome);
		if (prefs.getBoolean("show_ads", true)) {
			log.d( "show ads");
			if (adView.getVisibility() != View.VISIBLE) {
				adView.setVisibility(View.VISIBLE);
				adView.loadAd(new AdRequest());
			}
		}
		else  {
			log.d( "do not show ads");
			adView.setVisibility(View.GONE);
		}
	}

	/**
	 * A null list stops updating, including any polling chain, and shows an alert whose button
	 * restarts the fetch. A real list dismisses any earlier alert, caches the list in
	 * GameConstants so onResume can show it at once, and passes it to the home fragment.
	 */
	public void getGames(List<GameInfo> gamesList) {
		
		// handle error 
		if (gamesList == null) {
			
			this.stopUpdating();
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
			dlgAlert.setMessage("There was a connection problem!");
			dlgAlert.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startUpdating();
					
				}
			});
			connectionAlert = dlgAlert.create();
			connectionAlert.show();
		}
		else {
		    if (connectionAlert != null) {
		    	connectionAlert.dismiss();
		    	connectionAlert = null;
		    }
			
			GameConstants.getInstance().setCurrentGames(gamesList);
			if (mHomeFragment != null) {
				mHomeFragment.updateGames(gamesList);
			}
		}
	}

	/**
	 * Both branches show the updating state and start an immediate fetch. Notifications on means
	 * the listener is registered and mPolling is false, so only one fetch happens; off means
	 * mPolling is true, so updateComplete keeps chaining fetches.
	 */
	public void loadGames() {
		
		log.d("loadGames");
		if (mPrefs.getBoolean(AppSettings.SETTING_NOTIFICATIONS, true)) {
			mPolling = false;
			NotificationHandler.getInstance().addNotificationListener(notificationListener);
			endDialog();
			mHomeFragment.showUpdating();
			startUpdating();
		}
		else {

			LogUtil.log("GameScreenActivity newGameScreenTask");
			endDialog();
			mHomeFragment.showUpdating();
			mPolling = true;
			startUpdating();

		}
	}
	
	public void loadAllGames(boolean forSay) {
		if (forSay)
			allSay = true;
		else
			allWaiting = true;
		loadGames();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Apptentive.onStart(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtil.log("TIMING HomeActivity onResume start");

		setupAds();
		
		// Reset before any fetch starts, so a resumed screen loads the default game set.
		allWaiting = false;
		allSay = false;

		// Shows the cached list straight away while a fresh fetch runs.
		if (GameConstants.getInstance().getCurrentGames() != null)
			mHomeFragment.updateGames(GameConstants.getInstance().getCurrentGames());

		NotificationHandler.getInstance().dismissNotifications(this);
		
		GameConstants.getInstance().setOnNoticeListener(this);
		
		// With no token yet, the login callback started in onCreate calls loadGames instead.
		if (mGameConstants.AUTH_TOKEN != null)
			loadGames();

		LogUtil.log("TIMING HomeActivity onResume end");
	}

	@Override
	public void onPause() {
		super.onPause();
		AdColony.pause();
		GameConstants.getInstance().setOnNoticeListener(null);
		NotificationHandler.getInstance().removeNotificationListener(notificationListener);
		// Clearing the static updateGames here stops updateComplete from chaining fetches while
		// the screen is not visible.
		stopUpdating();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Apptentive.onStop(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// cancel(false) does not interrupt work that is already running.
		if (createGameTask != null)
			createGameTask.cancel(false);
		
		Apptentive.onDestroy(this);
	}

	@Override
	public void onBackPressed() {
		
		// With settings showing, the default back action pops the settings transaction. Otherwise
		// the user is sent to the launcher home screen, so this activity is not finished.
		if (mSettingsFragment != null && mSettingsFragment.isVisible())
			super.onBackPressed();
		else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
	}

	public void loadGame(int gid, boolean finished) {

		Intent myIntent = new Intent(this, GameScreenActivity.class);
		myIntent.putExtra("GID", String.valueOf(gid));
		// The finished extra is added only when it is true.
		if (finished)
			myIntent.putExtra("finished", true);
		endDialog();
		startActivity(myIntent);
	}
	
	public void loadHowTo() {
		Intent myIntent = new Intent(this, HowToPlayActivity.class);
		startActivity(myIntent);
	}

	public void loadFriends() {
		Intent myIntent = new Intent(this, FriendsActivity.class);
		startActivity(myIntent);
	}
	
	public void showPreviousGames() {
		Intent myIntent = new Intent(this, PreviousGamesActivity.class);
		startActivity(myIntent);
	}
	
	public void loadSettings() {
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		// The first call adds the fragment under TAG_SETTINGS. Later calls find it by that tag,
		// show it again and hide the home fragment.
		mSettingsFragment = (HomeSettingsFragment) getSupportFragmentManager().findFragmentByTag(TAG_SETTINGS);
		if (mSettingsFragment == null) {
			mSettingsFragment = new HomeSettingsFragment();
			ft.add(R.id.container, mSettingsFragment, TAG_SETTINGS);
		}
		else {
			ft.show(mSettingsFragment);
			if (mHomeFragment != null)
				ft.hide(mHomeFragment);
		}

		ft.addToBackStack(POP_SETTINGS);
		ft.commit();
	
		mShowingFragment = mSettingsFragment;
	}

	public void closeSettings() {
		// Pops up to and including the POP_SETTINGS entry, then hides settings and shows home in a
		// separate transaction. It looks the home fragment up again if the field is null.
		getSupportFragmentManager().popBackStack(POP_SETTINGS, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		if (mSettingsFragment != null)
			ft.hide(mSettingsFragment);
		
		if (mHomeFragment == null)
			mHomeFragment = (HomeScreenFragment) getSupportFragmentManager().findFragmentById(R.id.homeFragment);
		ft.show(mHomeFragment);
		ft.commit();
		
		mShowingFragment = null;
	}

	public void closePreviousGamesFragment() {
		// Flag 0 pops the entries above the named one and keeps the named entry.
		getSupportFragmentManager().popBackStack(POP_PREVIOUS, 0);
		mShowingFragment = null;
	}

	public void closeFriends() {
		getSupportFragmentManager().popBackStack(POP_FRIENDS, 0);
	
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		if (mFriendsFragment != null)
			ft.hide(mFriendsFragment);
		
		if (mHomeFragment == null)
			mHomeFragment = (HomeScreenFragment) getSupportFragmentManager().findFragmentById(R.id.homeFragment);
		ft.show(mHomeFragment);
		ft.commit();

		mShowingFragment = null;
	}
	


	public void updateComplete() {
		endDialog();


		// Opens the first queued solved game, removing it from the list, so each call handles at
		// most one. A malformed entry is skipped without a message.
		if (GameConstants.getInstance().getSolvedGames() != null
				&& GameConstants.getInstance().getSolvedGames().size() > 0) {
			JSONObject sgObject = GameConstants.getInstance().getSolvedGames().remove(0);

			try {
				final JSONObject sgData = sgObject.getJSONObject("solved_game");
				loadGame(sgData.getInt("id"), false);
			}
			catch (Exception e) {}
		}
		
		// Only when polling is on: the next fetch waits GAME_REFRESH_SECONDS, where startUpdating passes 0.
		if (updateGames) {
			currentGamesTask = new CurrentGamesTask(HomeScreenActivity.this, allSay, allWaiting, null);
			currentGamesTask.execute(Integer.valueOf(GameConstants.GAME_REFRESH_SECONDS));
		}
	}

	public void  startDialog(String message) {
		progressDialog = ProgressDialog.show(this, "", message, true);
	}
	
	/**
	 * Each call starts an immediate fetch (delay argument 0). The polling choice is captured into
	 * updateGames at this point.
	 */
	public void startUpdating() {
		if (mPolling)
			updateGames = true;
		else
			updateGames = false;
		
		currentGamesTask = new CurrentGamesTask(HomeScreenActivity.this, allSay, allWaiting, null);
		currentGamesTask.execute(0);
	}

	public void stopUpdating() {
		endDialog();
		updateGames = false;
		if (currentGamesTask != null) 
			currentGamesTask.cancel(true);
	}


	/**
	 * Interrupts any running fetch and starts an immediate one that carries gid; updateGames is
	 * left unchanged.
	 */
	public void nudgeGame(String gid) {
		if (currentGamesTask != null) 
			currentGamesTask.cancel(true);
		currentGamesTask = new CurrentGamesTask(HomeScreenActivity.this, allSay, allWaiting, gid);
		currentGamesTask.execute(0);
	}

	public void endDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Stops updates, unregisters GCM and runs GCMRegistrationIdTask with false, then closes the
	 * session of whichever network the user logged in with. A NullPointerException from these
	 * steps is printed and ignored, so GameConstants is always logged out and LogInActivity opens
	 * in a new, cleared task.
	 */
	public void logout() {
		stopUpdating();
		try {
			mHomeFragment.showUpdating();
			if (GCMHandler.isGcmEnabled()) {
				GCMHandler.unRegister(getApplicationContext());
				new GCMRegistrationIdTask(getApplicationContext(), false).execute();
			}


			if (GameConstants.getInstance().loginNetwork == GameConstants.LOGIN_FACEBOOK) {
				LogUtil.log("logout() session " + Session.getActiveSession().toString());
				if (Session.getActiveSession() != null)
					Session.getActiveSession().closeAndClearTokenInformation();
			}
			else if (GameConstants.getInstance().loginNetwork == GameConstants.LOGIN_GPLUS) {
				GPlusHandler.getInstance().logout();
			}
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}

		GameConstants.getInstance().logout();
		Intent myIntent = new Intent(this, LogInActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(myIntent);
		finish();
	}

	public void toggleNotifications(boolean enabled) {
		// Enabling turns on listener-driven fetches and stops the polling chain. Disabling does
		// the reverse, starting a polling fetch at once and unregistering from GCM.
		if (enabled) {
			NotificationHandler.getInstance().addNotificationListener(notificationListener);
			mPolling = false;
			stopUpdating();
			GCMHandler.register(this);
		}
		else {
			NotificationHandler.getInstance().removeNotificationListener(notificationListener);
			mPolling = true;
			startUpdating();
			GCMHandler.unRegister(this);
			new GCMRegistrationIdTask(getApplicationContext(), false).execute();
		}
	}


	@Override
	public void onNotice(String message, int type) {
		// Passes the notice on to NoticeUtil, using this activity as its context.
		NoticeUtil.postNotice(this, message, type);
	}
}
