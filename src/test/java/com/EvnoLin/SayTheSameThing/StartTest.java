/*
 * Robolectric tests of the app's start path: the splash and music on launch, the How to play
 * pager, login through Facebook or Google+, and the restoring of a saved user and saved stamps.
 * Each test begins with Hosted.fresh, given null or a JSON account description. It then drives
 * activities that Robolectric builds and reads the outcome from shadows of started activities and
 * dialogs, and from the "settings" and "auth" shared preferences. Hosted.next and Hosted.until let
 * background work finish before an assertion is made.
 */
package com.EvnoLin.SayTheSameThing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.EvnoLin.SayTheSameThing.activities.HomeScreenActivity;
import com.EvnoLin.SayTheSameThing.activities.HowToPlayActivity;
import com.EvnoLin.SayTheSameThing.activities.LogInActivity;
import com.EvnoLin.SayTheSameThing.activities.SplashActivity;
import com.EvnoLin.SayTheSameThing.services.BackgroundMusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ObjectOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The three start jobs: launch, How to play and login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * One Facebook and one Google+ profile with different ids, so the two login tests can tell
	 * from the stored user_id which network was used; both friend and people lists are empty.
	 */
	private static final String ACCOUNT = "{\"facebook\": {\"id\": \"fb-start\", \"name\": \"Ann Lee\", \"first_name\": \"Ann\","
			+ " \"last_name\": \"Lee\", \"friends\": []}, \"gplus\": {\"id\": \"gp-start\", \"name\": \"Bob Ray\","
			+ " \"given_name\": \"Bob\", \"family_name\": \"Ray\", \"image_url\": \"http://127.0.0.1:1/bob.png\", \"people\": []}}";

	/**
	 * Opens a named private preferences file of the Robolectric application; tests use it both to
	 * seed state the app reads and to check what the app wrote.
	 */
	private SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	@Test
	public void firstLaunchPlaysSplashAndMusicThenHowToPlay() throws Exception {
		// With a null account and no preferences set, this counts as the very first launch.
		Hosted.fresh(null);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Application app = RuntimeEnvironment.getApplication();
		// The music service is started while the splash is set up, so it is already queued on the
		// application's shadow.
		assertEquals(BackgroundMusicService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Nothing is started during setup itself; the next screen arrives only through
		// Hosted.next, and it is How to play because shown_intro_howtoplay is still unset.
		assertNull(shadowOf(splash).peekNextStartedActivity());
		assertEquals(HowToPlayActivity.class.getName(), Hosted.next(splash).getComponent().getClassName());
	}

	@Test
	public void launchesOneSixElevenShowSplashAndLaterLaunchesGoToLogin() throws Exception {
		Hosted.fresh(null);
		// With the intro marked as shown, launches skip How to play and either show the splash or
		// go straight to login.
		prefs("settings").edit().putBoolean("shown_intro_howtoplay", true).commit();
		for (long launch = 1; launch <= 11; launch++) {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			boolean shown = shadowOf(splash).getContentView() != null;
			// The splash content is shown only when launch % 5 == 1, that is on launches 1, 6 and
			// 11; launch 2 gives 2 % 5 = 2, so no content and login is started at once.
			assertEquals("launch " + launch, launch % 5 == 1, shown);
			if (!shown) {
				assertEquals(LogInActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
			}
		}
		// times_loaded grows by one per launch, so eleven launches leave 11.
		assertEquals(11, prefs("settings").getLong("times_loaded", 0));
	}

	@Test
	public void howToPlayPagesThirteenSlidesAndDoneOpensLoginOnceThenOnlyCloses() throws Exception {
		Hosted.fresh(null);
		HowToPlayActivity howTo = Robolectric.buildActivity(HowToPlayActivity.class).setup().get();
		ViewPager pager = howTo.findViewById(R.id.howToPager);
		// Thirteen pages means indices 0 to 12, so twelve Next clicks land on the last index, 12.
		assertEquals(13, pager.getAdapter().getCount());
		for (int i = 0; i < 12; i++) howTo.findViewById(R.id.howToNextButton).performClick();
		assertEquals(12, pager.getCurrentItem());
		// On the last page Tips is visible and Done is gone.
		assertEquals(View.VISIBLE, howTo.findViewById(R.id.howToTipsButton).getVisibility());
		assertEquals(View.GONE, howTo.findViewById(R.id.howToDoneButton).getVisibility());
		howTo.findViewById(R.id.howToVideoButton).performClick();
		Intent video = shadowOf(howTo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		howTo.findViewById(R.id.howToTipsButton).performClick();
		assertEquals("http://game.example/moretips", shadowOf(howTo).getNextStartedActivity().getDataString());
		// Done is gone on page 12, so the test moves back to page 11 before clicking it.
		pager.setCurrentItem(11);
		howTo.findViewById(R.id.howToDoneButton).performClick();
		// The first Done both records the intro as shown and opens login.
		assertTrue(prefs("settings").getBoolean("shown_intro_howtoplay", false));
		assertEquals(LogInActivity.class.getName(), shadowOf(howTo).getNextStartedActivity().getComponent().getClassName());

		// A second How to play, with the flag already set, only finishes on Done and starts
		// nothing.
		HowToPlayActivity again = Robolectric.buildActivity(HowToPlayActivity.class).setup().get();
		again.findViewById(R.id.howToDoneButton).performClick();
		assertTrue(again.isFinishing());
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void facebookLoginStoresTheUserAndOpensHome() throws Exception {
		Hosted.fresh(ACCOUNT);
		LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
		login.findViewById(R.id.fbLogin).performClick();
		// After the Facebook login, the user's id, name and network are expected in the "auth"
		// preferences.
		assertEquals(HomeScreenActivity.class.getName(), Hosted.next(login).getComponent().getClassName());
		SharedPreferences auth = prefs("auth");
		assertEquals("fb-start", auth.getString("user_id", null));
		assertEquals("Ann Lee", auth.getString("user_name", null));
		assertEquals(GameConstants.LOGIN_FACEBOOK, auth.getInt("user_auth_network", -1));
	}

	@Test
	public void googlePlusLoginStoresTheUserAndOpensHome() throws Exception {
		Hosted.fresh(ACCOUNT);
		LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
		login.findViewById(R.id.gplus_signin_button).performClick();
		assertEquals(HomeScreenActivity.class.getName(), Hosted.next(login).getComponent().getClassName());
		SharedPreferences auth = prefs("auth");
		assertEquals("gp-start", auth.getString("user_id", null));
		// For Google+, the stored first name is taken from the profile's given_name.
		assertEquals("Bob", auth.getString("user_first_name", null));
		assertEquals(GameConstants.LOGIN_GPLUS, auth.getInt("user_auth_network", -1));
	}

	@Test
	public void googlePlusLoginWithoutAProfileEndsTheWait() throws Exception {
		// This Google+ entry has no id, so the login cannot complete.
		Hosted.fresh("{\"gplus\": {\"name\": \"No Profile\", \"people\": []}}");
		LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
		login.findViewById(R.id.gplus_signin_button).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog is captured before the wait, because a later dialog would replace
		// the latest one.
		Hosted.until(() -> !progress.isShowing());
		assertFalse(prefs("auth").contains("user_id"));
	}

	@Test
	public void googlePlusUserReachesHomeOnEveryLaunchOfTheProcess() throws Exception {
		Hosted.fresh(ACCOUNT);
		// With times_loaded preset to 1, the two launches below count as the second and third.
		prefs("settings").edit().putBoolean("shown_intro_howtoplay", true).putLong("times_loaded", 1).commit();
		// A stored game token together with the Google+ network must lead each launch in this
		// process to the home screen.
		prefs("auth").edit().putString("auth_game_token", "t").putInt("user_auth_network", GameConstants.LOGIN_GPLUS).commit();
		for (int launch = 0; launch < 2; launch++) {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			assertEquals(HomeScreenActivity.class.getName(), Hosted.next(splash).getComponent().getClassName());
		}
	}

	@Test
	public void restartWithATokenLoadsTheSavedStamps() throws Exception {
		Hosted.fresh(null);
		// A token alone, with no user stored, is enough for the app to load saved stamps.
		prefs("auth").edit().putString("auth_game_token", "t").commit();
		StampList saved = new StampList();
		saved.add(new Stamp(1, 2, "hi", "#000000", null));
		// The list is written with Java serialization into the app's private "stamps" file, which
		// the app reads back.
		try (ObjectOutputStream out = new ObjectOutputStream(RuntimeEnvironment.getApplication().openFileOutput("stamps", 0))) {
			out.writeObject(saved);
		}
		// The server is held, so the stamps can come only from the saved file.
		synchronized (Hosted.server()) {
			// The wait ends once the singleton's stampList holds exactly the one saved stamp.
			Hosted.until(() -> GameConstants.getInstance().stampList.size() == 1);
		}
	}

	@Test
	public void loginWithoutAccountShowsFailuresAndTipsOpensHowToPlay() throws Exception {
		Hosted.fresh(null);
		// The controller is kept so that the activity can be paused and resumed later.
		ActivityController<LogInActivity> controller = Robolectric.buildActivity(LogInActivity.class).setup();
		LogInActivity login = controller.get();
		login.findViewById(R.id.fbLogin).performClick();
		// The Facebook failure replaces the progress dialog with an error dialog, so the wait ends
		// once the latest dialog is no longer a ProgressDialog.
		Hosted.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Facebook login error!", shadowOf(error).getTitle().toString());

		login.findViewById(R.id.gplus_signin_button).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		Hosted.until(() -> !progress.isShowing());
		// When the attempt ends, the static progress dialog is cleared to null, and no user has
		// been stored.
		assertNull(LogInActivity.progressDialog);
		assertFalse(prefs("auth").contains("user_id"));
		// Cancelling a Google+ resolution ends the attempt: no dialog comes back on resume.
		login.onActivityResult(GPlusHandler.REQUEST_CODE_RESOLVE_ERR, Activity.RESULT_CANCELED, null);
		// Pausing and resuming after the cancelled resolution must not bring the progress dialog
		// back.
		controller.pause().resume();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The tips button on the login screen opens How to play.
		login.findViewById(R.id.fbTipsButton).performClick();
		assertEquals(HowToPlayActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void restoreUserNeedsAStoredIdAndBuildsTheUserOfItsNetwork() throws Exception {
		Hosted.fresh(null);
		GameConstants constants = GameConstants.getInstance();
		// With no stored user_id, restoreUser returns false and sets no current user.
		assertFalse(constants.restoreUser());
		assertNull(FacebookHandler.currentUser);

		prefs("auth").edit().putString("user_id", "g1").putString("user_name", "Gus").putString("user_image_url", "http://x/g.png")
				.putInt("user_auth_network", GameConstants.LOGIN_GPLUS).commit();
		// With a Google+ id stored, restoreUser returns true, sets loginNetwork and builds a
		// current user that carries the stored image URL.
		assertTrue(constants.restoreUser());
		assertEquals(GameConstants.LOGIN_GPLUS, constants.loginNetwork);
		assertEquals("http://x/g.png", FacebookHandler.currentUser.getImageUrl());

		prefs("auth").edit().remove("user_name").putInt("user_auth_network", GameConstants.LOGIN_FACEBOOK).commit();
		FacebookHandler.currentUser = null;
		// user_id is still present, so restoreUser returns true, but with the Facebook network and
		// no name it builds no current user.
		assertTrue(constants.restoreUser());
		assertNull(FacebookHandler.currentUser);
		assertNotNull(constants.getUserId());
	}

	@Test
	public void loginKeyKeepsTheLeadingZeroOfItsMd5() throws Exception {
		// The expected digest begins with "0", so its 32 hex characters come out only if that
		// leading zero is kept.
		assertEquals("0395a1597d46506db94e2925c3dc8a2c", com.EvnoLin.SayTheSameThing.tasks.LogInTask.MD5Hash("gp-start//device-12//key"));
	}
}
