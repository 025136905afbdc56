/*
 * Drives the home screen under Robolectric against a real HTTP game server run by Hosted. It
 * checks login, the game list, new games, nudges, navigation, settings, logout and push handling.
 * Static helpers create server state as other players through Hosted.call before the screen opens;
 * open and restored then seed the login state the screen reads, and start builds the activity
 * through onResume. Background tasks finish on other threads, so assertions wait with
 * Hosted.until, which pumps the main looper, and listed waits until the list is on screen. setUp
 * resets process singletons for each test and tearDown pauses the screen.
 */
package com.EvnoLin.SayTheSameThing;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.EvnoLin.SayTheSameThing.activities.FriendsActivity;
import com.EvnoLin.SayTheSameThing.activities.GameScreenActivity;
import com.EvnoLin.SayTheSameThing.activities.HomeScreenActivity;
import com.EvnoLin.SayTheSameThing.activities.HowToPlayActivity;
import com.EvnoLin.SayTheSameThing.activities.LogInActivity;
import com.EvnoLin.SayTheSameThing.activities.PreviousGamesActivity;
import com.EvnoLin.SayTheSameThing.activities.SettingsActivity;
import com.EvnoLin.SayTheSameThing.activities.StoreActivity;
import com.EvnoLin.SayTheSameThing.fragments.HomeScreenFragment;
import com.EvnoLin.SayTheSameThing.tasks.CurrentGamesTask;
import com.facebook.model.GraphUser;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	/**
	 * Class-wide counter appended by uid, so two ids made in the same nanosecond still differ.
	 */
	private static int count;
	/**
	 * The Robolectric application, used for shared preferences and for reading the GCM
	 * registration id.
	 */
	private Context app;
	/**
	 * Set only by start; stays null in tests that never open the home screen, which tearDown
	 * checks before pausing.
	 */
	private ActivityController<HomeScreenActivity> controller;
	/**
	 * The activity from the latest start; a test that starts the screen again replaces it.
	 */
	private HomeScreenActivity home;

	@Before
	public void setUp() throws Exception {
		// Clears the app's singletons and the account setting, so no login or cached games leak
		// from an earlier test; it must run before any app code reads GameConstants.
		Hosted.fresh(null);
		app = RuntimeEnvironment.getApplication();
	}

	/** Pausing ends the screen's polling, so no fetch runs on into the next test. */
	@After
	public void tearDown() {
		// Short-circuit keeps home from being read when no screen was started, and a screen that
		// already finished (logout, refused login) is left alone.
		if (controller != null && !home.isFinishing()) {
			controller.pause();
		}
	}

	/**
	 * The server lives for the whole run and keeps earlier users, so each test needs fresh ids;
	 * e.g. the first call, uid("login"), gives "home-login-<nanos>-1".
	 */
	static String uid(String tag) {
		return "home-" + tag + "-" + System.nanoTime() + "-" + (++count);
	}

	/** Signs a player in on the stand-in server directly: {authentication_token, id, ...}. */
	static JSONObject player(String fbUid, String name) throws Exception {
		// The response body is parsed as it comes back; an error body that is not a JSON object
		// makes the constructor throw.
		return new JSONObject(Hosted.call("POST", "/users.json", "user[fb_uid]", fbUid, "user[name]", name));
	}

	static String tok(JSONObject player) throws Exception {
		return player.getString("authentication_token");
	}

	static void hidePhoto(JSONObject player) throws Exception {
		// Turns off shows_photo_to_random for this player; job2 relies on this to get a shared
		// avatar on that partner's row, and job1 on it to see shows_photo false after login.
		Hosted.call("PUT", "/users/" + player.getString("id") + ".json", "auth_token", tok(player), "user[shows_photo_to_random]", "0");
	}

	static JSONObject firstGame(JSONObject player, String section) throws Exception {
		// Appends "s" to the section for the list key and unwraps the entry keyed by the section
		// itself; e.g. "say_game" reads say_games[0].say_game. Throws JSONException when that list
		// is empty.
		return new JSONObject(Hosted.call("GET", "/games.json", "auth_token", tok(player))).getJSONArray(section + "s")
				.getJSONObject(0).getJSONObject(section);
	}

	static int game(JSONObject from, JSONObject to) throws Exception {
		// The game is started by from with to as a friend partner, so in the tests it lands in
		// to's your-turn section.
		return new JSONObject(Hosted.call("POST", "/games.json", "auth_token", tok(from),
				"partner_type", "friend", "partner_user_id", to.getString("id"), "game[game_type]", "NORMAL")).getInt("id");
	}

	static void say(JSONObject who, int gid, String word) throws Exception {
		// Posts one guess as who; the tests drive rounds with it, e.g. "moon" then "Moon" giving a
		// game that opens on its own in job2_solvedGameOpens.
		Hosted.call("POST", "/games/" + gid + "/guesses.json", "auth_token", tok(who), "guess[guess]", word);
	}

	/** What LogInActivity leaves behind for a Facebook user, then the home screen as it starts. */
	HomeScreenActivity open(String fbUid, String name) throws Exception {
		// Stands in for the Facebook profile that login leaves in GameConstants; the screen logs
		// in to the game server with this id.
		GameConstants.getInstance().setFbUser(new GraphUser(new JSONObject().put("id", fbUid).put("name", name)
				.put("first_name", name).put("last_name", "Tester")));
		// Selects the Facebook path, which logout later takes.
		GameConstants.getInstance().loginNetwork = GameConstants.LOGIN_FACEBOOK;
		// commit rather than apply, so the token is written before start reads it; the
		// refused-login and logout tests check that it is removed.
		app.getSharedPreferences("facebook_session", 0).edit().putString("access_token", "fb-" + fbUid).commit();
		return start();
	}

	/** A real launch runs onCreate to onResume in one go: the held server answers only after it. */
	HomeScreenActivity start() throws Exception {
		// setup() runs create, start and resume together, all inside this block.
		synchronized (Hosted.server()) {
			controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
		}
		home = controller.get();
		return home;
	}

	void listed() throws Exception {
		// Both checks are needed: the games must be stored and the updatingFlipper must show child
		// 1, since child 0 is shown while a refresh runs (job2 asserts it right after tapping the
		// more row).
		Hosted.until(() -> GameConstants.getInstance().getCurrentGames() != null
				&& ((ViewFlipper) home.findViewById(R.id.updatingFlipper)).getDisplayedChild() == 1);
	}

	SharedPreferences prefs(String name) {
		// Mode 0 is Context.MODE_PRIVATE.
		return app.getSharedPreferences(name, 0);
	}

	/** The game rows of a section (its first child is the heading). */
	List<View> rows(int section) {
		ViewGroup layout = (ViewGroup) home.findViewById(section);
		List<View> rows = new ArrayList<View>();
		// Starts at 1 to skip the heading; a section holding only its heading gives an empty list.
		for (int i = 1; i < layout.getChildCount(); i++) {
			rows.add(layout.getChildAt(i));
		}
		return rows;
	}

	View row(int section, String name) {
		for (View row : rows(section)) {
			// Matches the visible name text; the first matching row wins.
			if (text(row, R.id.homeItemNameText).equals(name)) {
				return row;
			}
		}
		// Failing with the name makes a missing row show which partner was expected.
		throw new AssertionError("no row " + name);
	}

	static String text(View row, int id) {
		TextView view = (TextView) row.findViewById(id);
		// Hidden text reads as "-" so show() tells hidden views from empty ones; a first-round row
		// reads "FIRST ROUND - -".
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
	}

	static String show(View row) {
		// Round label, this user's guess and the partner's guess joined by spaces, e.g. "ROUND 1
		// CAT DOG".
		return text(row, R.id.homeItemRoundText) + " " + text(row, R.id.homeItemUserText) + " "
				+ text(row, R.id.homeItemPartnerText);
	}

	void tap(int id) {
		// performClick runs the listener at once on the test thread.
		home.findViewById(id).performClick();
	}

	Intent next() throws Exception {
		// One-element array lets the lambda keep the intent it took; getNextStartedActivity
		// removes it from the queue, so each call consumes one launch.
		Intent[] found = new Intent[1];
		Hosted.until(() -> (found[0] = shadowOf(home).getNextStartedActivity()) != null);
		return found[0];
	}

	static void opens(Class<?> screen, Intent intent) {
		// Only the target class is compared; extras are checked by the callers.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void job1_logsInToGameServerAndRegistersPush() throws Exception {
		// The player exists on the server before the screen logs in with the same Facebook id, so
		// the stored token and id must equal the ones created here.
		String fb = uid("login");
		JSONObject me = player(fb, "Ann");
		hidePhoto(me);
		// Records the ad-free purchase for this user, with the unique uid as order id; the screen
		// must then hide its ad view and store show_ads false.
		Hosted.call("POST", "/inapp_purchases.json", "auth_token", tok(me),
				"google_product_id", "com.evnolin.saythesamething.adfree", "google_order_id", fb);
		open(fb, "Ann");
		listed();
		SharedPreferences auth = prefs("auth");
		assertEquals(tok(me), auth.getString("auth_game_token", null));
		assertEquals(me.getString("id"), auth.getString("stst_user_id", null));
		assertEquals("10", ((TextView) home.findViewById(R.id.bananaCount)).getText().toString());
		assertFalse(prefs("store").getBoolean("show_ads", true));
		assertEquals(View.GONE, home.findViewById(R.id.adHome).getVisibility());
		assertFalse(prefs("settings").getBoolean("shows_photo", true));
		// Push registration runs in the background; this waits until the server lists this
		// device's registration id for the user.
		Hosted.until(() -> Hosted.server().gcmIds(me.getInt("id")).contains(GCMRegistrar.getRegistrationId(app)));
	}

	@Test
	public void job1_refusedLoginLogsOut() throws Exception {
		// An empty Facebook id makes the server refuse the game login; the screen must then toast,
		// clear the Facebook token and return to LogInActivity.
		open("", "Nobody");
		opens(LogInActivity.class, next());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not log into game server: "));
		assertNull(prefs("facebook_session").getString("access_token", null));
		assertTrue(home.isFinishing());
	}

	@Test
	public void job1_deepLinkPartnerGetsANewGame() throws Exception {
		JSONObject partner = player(uid("linked"), "Linda");
		// A stored deep-link partner makes the screen create a game with that player as soon as it
		// logs in.
		GameConstants.getInstance().setDeepLinkPartnerId(partner.getString("id"));
		open(uid("linker"), "Lou");
		// The user leaves the screen while the game is being created: the held server answers after it.
		for (boolean creating = false; !creating; ) {
			synchronized (Hosted.server()) {
				Hosted.idle(20);
				creating = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
				// Pausing inside the same block puts the screen in the background while the create
				// dialog is up and before the server can answer; the game screen must still open
				// afterwards.
				if (creating) controller.pause();
			}
		}
		Intent intent = next();
		opens(GameScreenActivity.class, intent);
		// Reading the partner's list confirms the opened game is the one created with that
		// partner.
		assertEquals(firstGame(partner, "say_game").getString("id"), intent.getStringExtra("GID"));
	}

	@Test
	public void job2_listShowsTurnsWaitingAvatarsAndMore() throws Exception {
		String fb = uid("list");
		JSONObject me = player(fb, "Ann");
		for (int i = 0; i < 5; i++) {
			game(player(uid("extra"), "Extra " + i), me);
		}
		JSONObject dora = player(uid("dora"), "Dora");
		hidePhoto(dora);
		// Dora asks for a random partner first, so Ann's random request pairs with her and that
		// game is Ann's turn.
		Hosted.call("POST", "/games.json", "auth_token", tok(dora), "partner_type", "random");
		Hosted.call("POST", "/games.json", "auth_token", tok(me), "partner_type", "random");
		JSONObject carl = player(uid("carl"), "Carl");
		say(me, game(carl, me), "tree");
		JSONObject bob = player(uid("bob"), "Bob");
		int g = game(bob, me);
		say(me, g, "cat");
		say(bob, g, "Dog");
		open(fb, "Ann");
		listed();
		assertEquals("10", ((TextView) home.findViewById(R.id.bananaCount)).getText().toString());
		List<View> turns = rows(R.id.homeYourTurnLayout);
		assertEquals(6, turns.size());
		assertEquals("ROUND 1 CAT DOG", show(row(R.id.homeYourTurnLayout, "Bob")));
		assertEquals("FIRST ROUND - -", show(row(R.id.homeYourTurnLayout, "Dora")));
		ImageView avatar = (ImageView) row(R.id.homeYourTurnLayout, "Dora").findViewById(R.id.homeItemImage);
		// The shared avatar is picked by the partner id's parity: even gives shared_avatar0, odd
		// shared_avatar1.
		assertEquals(dora.getInt("id") % 2 == 0 ? R.drawable.shared_avatar0 : R.drawable.shared_avatar1,
				shadowOf(avatar.getDrawable()).getCreatedFromResId());
		assertEquals("...and 2 more games TAP TO SEE ALL!", text(turns.get(5), R.id.homeItemNameText) + " "
				+ text(turns.get(5), R.id.homeItemRoundText));
		View waiting = row(R.id.homeWaitingLayout, "Carl");
		assertEquals(View.VISIBLE, waiting.findViewById(R.id.nudgeButton).getVisibility());
		assertEquals("FIRST ROUND - -", show(waiting));

		// Tapping the more row starts a full refresh: the flipper returns to child 0, then all
		// seven games are listed with no more row.
		turns.get(5).findViewById(R.id.homeItemButton).performClick();
		assertEquals(0, ((ViewFlipper) home.findViewById(R.id.updatingFlipper)).getDisplayedChild());
		Hosted.until(() -> rows(R.id.homeYourTurnLayout).size() == 7);
		listed();
		for (View row : rows(R.id.homeYourTurnLayout)) {
			assertFalse(text(row, R.id.homeItemNameText).startsWith("..."));
		}
	}

	@Test
	public void job2_unknownTokenLogsOut() throws Exception {
		// A stored token lets the screen skip the Facebook login; the server does not know this
		// one, so the screen must clear it and go to LogInActivity.
		prefs("auth").edit().putString("auth_game_token", "no-such-token").putString("stst_user_id", "1").commit();
		start();
		opens(LogInActivity.class, next());
		assertNull(prefs("auth").getString("auth_game_token", null));
	}

	@Test
	public void job2_pollsWithNotificationsOff() throws Exception {
		// With notifications off there is no push registration, so the new game below can only
		// appear through the screen's polling.
		prefs("settings").edit().putBoolean("notifications", false).commit();
		String fb = uid("poll");
		JSONObject me = player(fb, "Ann");
		open(fb, "Ann");
		listed();
		assertTrue(rows(R.id.homeYourTurnLayout).isEmpty());
		game(player(uid("poller"), "Pat"), me);
		Hosted.until(() -> rows(R.id.homeYourTurnLayout).size() == 1);
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void job2_solvedGameOpens() throws Exception {
		String fb = uid("solved");
		JSONObject me = player(fb, "Ann");
		JSONObject sam = player(uid("sam"), "Sam");
		int g = game(sam, me);
		say(me, g, "moon");
		say(sam, g, "Moon");
		open(fb, "Ann");
		// listed is not awaited here: the solved game opens by itself, and next waits for that
		// launch.
		Intent intent = next();
		opens(GameScreenActivity.class, intent);
		assertEquals(String.valueOf(g), intent.getStringExtra("GID"));
	}

	@Test
	public void job2_failedFetchOffersTryAgain() throws Exception {
		String fb = uid("fail");
		JSONObject me = player(fb, "Ann");
		JSONObject eve = player(uid("eve"), "Eve");
		int g = game(eve, me);
		say(me, g, "river");
		open(fb, "Ann");
		listed();
		// Eve removes the game after the list loaded, so the nudge sent next fails and brings up
		// the connection-problem dialog.
		Hosted.call("DELETE", "/games/" + g + ".json", "auth_token", tok(eve));
		row(R.id.homeWaitingLayout, "Eve").findViewById(R.id.nudgeButton).performClick();
		Hosted.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("There was a connection problem!", shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the positive button, the dialog closes and the next fetch leaves the waiting
		// section empty.
		Hosted.until(() -> rows(R.id.homeWaitingLayout).isEmpty() && !alert.isShowing());
	}

	@Test
	public void job3_randomGameWaitsOrOpens() throws Exception {
		String fb = uid("random");
		JSONObject me = player(fb, "Ann");
		open(fb, "Ann");
		listed();
		// Nobody is waiting yet, so the tap leaves Ann waiting behind a dialog; Rita's later
		// random request is paired with Ann.
		tap(R.id.homeNewRandomButton);
		Hosted.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Waiting for partner!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		JSONObject paired = new JSONObject(Hosted.call("POST", "/games.json", "auth_token",
				tok(player(uid("rita"), "Rita")), "partner_type", "random"));
		assertEquals(me.getInt("id"), paired.getJSONObject("other_user").getInt("id"));

		JSONObject ray = player(uid("ray"), "Ray");
		// Ray waits first this time, so Ann's second tap pairs at once and opens the game instead
		// of the dialog.
		Hosted.call("POST", "/games.json", "auth_token", tok(ray), "partner_type", "random");
		tap(R.id.homeNewRandomButton);
		Intent intent = next();
		opens(GameScreenActivity.class, intent);
		assertEquals(firstGame(ray, "say_game").getString("id"), intent.getStringExtra("GID"));
	}

	@Test
	public void job4_nudgeFromRow() throws Exception {
		String fb = uid("nudge");
		JSONObject me = player(fb, "Ann");
		int g = game(player(uid("ned"), "Ned"), me);
		say(me, g, "tree");
		open(fb, "Ann");
		listed();
		View old = row(R.id.homeWaitingLayout, "Ned");
		old.findViewById(R.id.nudgeButton).performClick();
		// The button hides as soon as it is tapped, before the server answers.
		assertEquals(View.GONE, old.findViewById(R.id.nudgeButton).getVisibility());
		// Compared by identity: the refresh builds new row views, and the new row must keep the
		// button hidden because the server now reports nudge_allowed false.
		Hosted.until(() -> row(R.id.homeWaitingLayout, "Ned") != old);
		listed();
		assertEquals(View.GONE, row(R.id.homeWaitingLayout, "Ned").findViewById(R.id.nudgeButton).getVisibility());
		assertFalse(firstGame(me, "waiting_game").getBoolean("nudge_allowed"));
	}

	@Test
	public void job5_rowsAndButtonsOpenTheirScreens() throws Exception {
		String fb = uid("nav");
		JSONObject me = player(fb, "Ann");
		int g = game(player(uid("bea"), "Bea"), me);
		open(fb, "Ann");
		listed();
		row(R.id.homeYourTurnLayout, "Bea").findViewById(R.id.homeItemButton).performClick();
		// The row click starts the game screen synchronously, so no waiting is needed.
		Intent intent = shadowOf(home).getNextStartedActivity();
		opens(GameScreenActivity.class, intent);
		assertEquals(String.valueOf(g), intent.getStringExtra("GID"));
		// Buttons and screens are paired by index; three buttons lead to StoreActivity. After the
		// loop, intent is the one from the celebrity button, which asks the store to scroll to its
		// bottom.
		int[] buttons = {R.id.homeHowToButton, R.id.homeNewFriendButton, R.id.homeNewStoreButton, R.id.bananaButton,
				R.id.homePreviousButton, R.id.homeNewCelebrityButton};
		Class<?>[] screens = {HowToPlayActivity.class, FriendsActivity.class, StoreActivity.class, StoreActivity.class,
				PreviousGamesActivity.class, StoreActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			tap(buttons[i]);
			opens(screens[i], intent = shadowOf(home).getNextStartedActivity());
		}
		assertEquals("Celebrity Game!", ((TextView) home.findViewById(R.id.homeNewCelebrityButton)).getText().toString());
		assertTrue(intent.getBooleanExtra("scrollBottom", false));
	}

	@Test
	public void job6_settingsOverlay() throws Exception {
		String fb = uid("settings");
		JSONObject me = player(fb, "Ann");
		open(fb, "Ann");
		listed();
		// The first registration id is captured so the later re-registration can be shown to yield
		// a different one.
		Hosted.until(() -> Hosted.server().gcmIds(me.getInt("id")).contains(GCMRegistrar.getRegistrationId(app)));
		String regId = GCMRegistrar.getRegistrationId(app);
		tap(R.id.homeSettingsButton);
		// Gives the fragment transaction that shows the settings overlay time to run.
		Hosted.idle(100);
		assertEquals("USER ID " + me.getString("id"), ((TextView) home.findViewById(R.id.settingUserId)).getText().toString());
		SharedPreferences settings = prefs("settings");

		tap(R.id.switchSound);
		assertFalse(settings.getBoolean("sound", true));
		// Reflection reads the private playSound flag to show the sound switch reached
		// AudioSingleton and not just the preference.
		java.lang.reflect.Field playSound = AudioSingleton.class.getDeclaredField("playSound");
		playSound.setAccessible(true);
		assertFalse(playSound.getBoolean(AudioSingleton.getInstance()));

		tap(R.id.switchShowsPhoto);
		assertFalse(settings.getBoolean("shows_photo", true));
		// Signing in again with the same Facebook id returns the user, whose flag shows the switch
		// was sent to the server.
		Hosted.until(() -> !player(fb, "Ann").getBoolean("shows_photo_to_random"));

		tap(R.id.switchFullscreen);
		assertFalse(settings.getBoolean("fullscreen", true));
		assertEquals(0, home.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

		tap(R.id.switchNotifications);
		assertFalse(settings.getBoolean("notifications", true));
		// Turning notifications off must unregister both on the device and on the server; the new
		// game after it still appears through polling.
		Hosted.until(() -> GCMRegistrar.getRegistrationId(app).isEmpty() && Hosted.server().gcmIds(me.getInt("id")).isEmpty());
		game(player(uid("polled"), "Pia"), me);
		Hosted.until(() -> rows(R.id.homeYourTurnLayout).size() == 1);
		tap(R.id.switchNotifications);
		Hosted.until(() -> Hosted.server().gcmIds(me.getInt("id")).contains(GCMRegistrar.getRegistrationId(app)));
		// Switching back on registers again with a new id, and the server keeps exactly one id for
		// the user.
		assertFalse(regId.equals(GCMRegistrar.getRegistrationId(app)));
		assertEquals(1, Hosted.server().gcmIds(me.getInt("id")).size());

		tap(R.id.settingsFeedbackButton);
		assertEquals("Feedback", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		tap(R.id.settingsAboutButton);
		Intent about = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, about.getAction());
		assertEquals("http", about.getData().getScheme());

		tap(R.id.settingsBackButton);
		Hosted.idle(100);
		// The overlay counts as closed whether the fragment was removed or only hidden.
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("settings") == null
				|| home.getSupportFragmentManager().findFragmentByTag("settings").isHidden());
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.homeFragment).isVisible());
	}

	@Test
	public void job6_settingsActivityShowsTheLayout() throws Exception {
		// Built on its own with no login or server state, only to check the settings layout
		// inflates with its custom switches.
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(settings.findViewById(R.id.switchNotifications) instanceof com.EvnoLin.SayTheSameThing.views.SwitchWidget);
		assertTrue(settings.findViewById(R.id.settingsAboutButton).isShown());
	}

	@Test
	public void job7_logoutFromFacebook() throws Exception {
		String fb = uid("logout");
		JSONObject me = player(fb, "Ann");
		open(fb, "Ann");
		listed();
		// Waits for registration first so that logout's unregister can be observed on the server.
		Hosted.until(() -> !Hosted.server().gcmIds(me.getInt("id")).isEmpty());
		tap(R.id.homeLogoutButton);
		Intent intent = next();
		opens(LogInActivity.class, intent);
		// The clear-task flag keeps the user from going back to the logged-out home screen.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		Hosted.until(() -> Hosted.server().gcmIds(me.getInt("id")).isEmpty() && GCMRegistrar.getRegistrationId(app).isEmpty());
		assertNull(prefs("facebook_session").getString("access_token", null));
		assertNull(prefs("auth").getString("auth_game_token", null));
		assertNull(prefs("auth").getString("user_id", null));
		assertNull(GameConstants.getInstance().AUTH_TOKEN);
		assertNull(GameConstants.getInstance().getCurrentGames());
		assertTrue(home.isFinishing());
	}

	@Test
	public void job7_logoutFromGooglePlus() throws Exception {
		// Hosted.fresh writes this JSON to a temporary account file; GPlusHandler connects with
		// that account, and uid keeps the id new on the server.
		Hosted.fresh("{\"gplus\": {\"id\": \"" + uid("gplus") + "\", \"name\": \"Gil\", \"given_name\": \"Gil\","
				+ " \"family_name\": \"Plus\", \"image_url\": \"https://images.example/g.jpg\"}}");
		GPlusHandler.getInstance().connect(null);
		Hosted.until(() -> GPlusHandler.getInstance().getPlusClient().isConnected());
		GameConstants.getInstance().loginNetwork = GameConstants.LOGIN_GPLUS;
		start();
		listed();
		tap(R.id.homeLogoutButton);
		opens(LogInActivity.class, next());
		assertFalse(GPlusHandler.getInstance().getPlusClient().isConnected());
		assertNull(prefs("auth").getString("user_id", null));
	}

	static void push(Intent intent) {
		// Runs the GCM intent service directly: create, then handleIntent on the test thread.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	static Intent message(int gid, String text) {
		// A C2DM receive intent with the game id and message text as string extras.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("game_id", String.valueOf(gid)).putExtra("message", text);
	}

	@Test
	public void job8_pushRefreshesOrNotifies() throws Exception {
		String fb = uid("push");
		JSONObject me = player(fb, "Ann");
		open(fb, "Ann");
		listed();
		// While the screen is resumed, a push refreshes the list and posts no notification.
		push(message(game(player(uid("pam"), "Pam"), me), "Pam started a game!"));
		Hosted.until(() -> rows(R.id.homeYourTurnLayout).size() == 1);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).size());

		controller.pause();
		// Once paused, both pushes go to one notification: unread reaches 2 and the messages are
		// joined by a newline in arrival order.
		push(message(game(player(uid("pete"), "Pete"), me), "Pete started a game!"));
		push(message(game(player(uid("paul"), "Paul"), me), "Paul started a game!"));
		Hosted.idle(100);
		assertEquals(1, shadowOf(manager).size());
		assertEquals(2, prefs("notifications").getInt("unread", 0));
		assertEquals("Pete started a game!\nPaul started a game!", prefs("notifications").getString("messages", ""));

		// Stops and destroys the old screen before start replaces controller and home; opening the
		// screen again must reset the counters and cancel the notification.
		controller.stop().destroy();
		start();
		assertEquals(0, prefs("notifications").getInt("unread", -1));
		assertEquals("", prefs("notifications").getString("messages", null));
		assertEquals(0, shadowOf(manager).size());
		listed();
		assertEquals(3, rows(R.id.homeYourTurnLayout).size());
	}

	@Test
	public void job8_pushErrorTurnsNotificationsOff() throws Exception {
		// A push that carries an error extra must switch the notifications setting off.
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertFalse(prefs("settings").getBoolean("notifications", true));
	}

	/** A user whose game-server login was kept: the home screen starts without LogInTask. */
	void restored(JSONObject me) throws Exception {
		// Writes the token and user id that a game-server login keeps; commit makes them readable
		// before start.
		prefs("auth").edit().putString("auth_game_token", tok(me))
				.putString("stst_user_id", me.getString("id")).commit();
		start();
		listed();
	}

	@Test
	public void rule_processJSONResponseKeepsBrokenEntriesAndClearsSolved() throws Exception {
		GameConstants constants = GameConstants.getInstance();
		constants.setSolvedGames(new ArrayList<JSONObject>(List.of(new JSONObject())));
		// Keys and values are unquoted; org.json's parser accepts that and reads a bare null as
		// JSONObject.NULL.
		String good = "{id: 1, complete_rounds: 2, other_user: {id: 3, display_name: Bo, fb_uid: null, gplus_uid: null,"
				+ " shows_photo_to_random: true}, last_round_guesses: {you: a, partner: b}, nudge_allowed: false, is_random_partner: true}";
		List<GameInfo> list = new ArrayList<GameInfo>();
		CurrentGamesTask.processJSONResponse(new JSONObject("{bananas: 4, say_games: [{say_game: " + good + "}, {say_game: {id: 2}}],"
				+ " waiting_games: [{waiting_game: " + good + "}], say_games_count: 2, waiting_games_count: 1}"), list);
		assertEquals(3, list.size());
		assertNull(list.get(1));
		assertEquals(1, list.get(0).getStatus());
		assertEquals(2, list.get(2).getStatus());
		assertEquals("", list.get(0).getImageUrl());
		assertEquals("b", list.get(0).getPreviousPartnerGuess());
		assertNull(constants.getSolvedGames());
		assertEquals(4, constants.getBananaCount());
		assertEquals(2, constants.getTotalSayGames());

		list.clear();
		// With solved games present, the one solved entry is kept and the stored say total stays
		// 2, though this response carries counts of 9.
		CurrentGamesTask.processJSONResponse(new JSONObject("{bananas: 5, say_games: [{say_game: " + good + "}],"
				+ " say_games_count: 9, waiting_games_count: 9, solved_games: [{solved_game: {id: 7}}]}"), list);
		assertEquals(1, list.size());
		assertEquals(1, constants.getSolvedGames().size());
		assertEquals(2, constants.getTotalSayGames());
	}

	static GameInfo info(int id) {
		// A minimal in-play row with no network ids, named "Player <id>" and with no previous
		// round.
		GameInfo info = new GameInfo(id);
		info.setStatus(GameInfo.IN_PLAY);
		info.setPartnerData(null, null, "Player " + id, true);
		info.hasPreviousRound = false;
		return info;
	}

	@Test
	public void rule_moreRowCountsWhatWasNotShown() throws Exception {
		restored(player(uid("more"), "Ann"));
		HomeScreenFragment fragment = (HomeScreenFragment) home.getSupportFragmentManager().findFragmentById(R.id.homeFragment);
		// Totals of 2 your-turn and 0 waiting with one game shown give the singular "...and 1 more
		// game".
		GameConstants.getInstance().setTotalGames(2, 0);
		fragment.updateGames(List.of(info(1)));
		assertEquals("...and 1 more game", text(rows(R.id.homeYourTurnLayout).get(1), R.id.homeItemNameText));
		// With totals 4 and 1 and entries [game, null, game], the turn section holds one game row
		// and a more row counting 3, and the waiting section is hidden.
		GameConstants.getInstance().setTotalGames(4, 1);
		fragment.updateGames(java.util.Arrays.asList(info(1), null, info(3)));
		assertEquals(2, rows(R.id.homeYourTurnLayout).size());
		assertEquals("...and 3 more games", text(rows(R.id.homeYourTurnLayout).get(1), R.id.homeItemNameText));
		assertEquals(View.GONE, home.findViewById(R.id.homeWaitingLayout).getVisibility());
	}

	@Test
	public void rule_showsPhotoFirstUseStoresWithoutRequest() throws Exception {
		String fb = uid("photo");
		JSONObject me = player(fb, "Ann");
		hidePhoto(me);
		restored(me);
		// restored skips the login that would store shows_photo, so the key is absent here.
		assertFalse(prefs("settings").contains("shows_photo"));
		tap(R.id.homeSettingsButton);
		Hosted.idle(500);
		// Opening settings with the key absent stores true locally but sends nothing: the server
		// still reports the photo hidden.
		assertTrue(prefs("settings").getBoolean("shows_photo", false));
		assertFalse(player(fb, "Ann").getBoolean("shows_photo_to_random"));
	}
}
