/*
 * Tests the game screen under Robolectric against the game server that Hosted exposes. Each
 * scenario first calls start, which signs the user in and has a second player, Pat, open a game
 * with them. It then moves the game forward through raw server calls (call, says, round) or
 * through the screen's own views, and checks both the views and the server's JSON. The static
 * helpers look up views inside the fragment tagged "game", "finished" or "chat", so one lookup
 * serves every screen state. patToken and gid are set by start and read by every server helper, so
 * start must run first. Pushes are simulated by running the GCM intent service directly.
 */
package com.EvnoLin.SayTheSameThing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.EvnoLin.SayTheSameThing.activities.GameScreenActivity;
import com.EvnoLin.SayTheSameThing.activities.HomeScreenActivity;
import com.EvnoLin.SayTheSameThing.activities.LogInActivity;
import com.EvnoLin.SayTheSameThing.activities.ShareActivity;
import com.EvnoLin.SayTheSameThing.activities.StoreActivity;
import com.EvnoLin.SayTheSameThing.views.GuessView;
import com.google.android.gcm.GCMBaseIntentService;
import com.nineoldandroids.animation.ValueAnimator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.EvnoLin.SayTheSameThing.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game screen's jobs: the app's user plays Pat, a second player of the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

	/**
	 * patToken is Pat's auth token and gid is the id of the game Pat opened. Both are replaced on
	 * each start, and the failed-fetch test later points gid at a second game.
	 */
	private String patToken, gid;

	/** Signs the app's user in through the login and home screens, then Pat starts a game with them. */
	void start(int bananas, boolean gplus) throws Exception {
		// The nanoTime suffix gives each test its own accounts. person is a JSON fragment reused
		// for both sign-in profiles.
		String uid = "gs" + System.nanoTime(), person = "\"name\": \"Ann Lee\", \"first_name\": \"Ann\", \"last_name\": \"Lee\"";
		// nineoldandroids keeps its running animations per thread: drop those of earlier tests.
		ValueAnimator.clearAllAnimations();
		// The Google+ profile reuses person with its keys renamed: "first_name" becomes
		// "given_name" and "last_name" becomes "family_name". Its picture is a stamp icon served
		// by the same server, which the picture test expects to show at 64 pixels wide.
		Hosted.fresh("{\"facebook\": {\"id\": \"fb-" + uid + "\", " + person + ", \"friends\": []}, \"gplus\": {\"id\": \"gp-" + uid
				+ "\", " + person.replace("first", "given").replace("last", "family") + ", \"image_url\": \"" + Hosted.server().getUrl() + "/stamp_icons/1.png\","
				+ " \"people\": []}}");
		// The starting banana count is set only while the sign-in runs. The finally block clears
		// it, so a failed sign-in cannot carry the count into a later test.
		System.setProperty("stst.server.bananas", String.valueOf(bananas));
		try {
			LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
			login.findViewById(gplus ? gplus_signin_button : fbLogin).performClick();
			// The intent is only peeked here. getNextStartedActivity then consumes it, so the home
			// screen is built from the login's own intent and extras.
			Hosted.until(() -> shadowOf(login).peekNextStartedActivity() != null);
			ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class,
					shadowOf(login).getNextStartedActivity()).setup();
			// Leaves the home screen once its list is shown, so that its login has ended and no late push listener stays.
			Hosted.until(() -> GameConstants.getInstance().getCurrentGames() != null);
			home.pause().stop();
		} finally {
			System.clearProperty("stst.server.bananas");
		}
		// The partner account is made through the home screen tests' helpers, and only its token
		// is kept.
		patToken = HomeScreenTest.tok(HomeScreenTest.player("pat-" + uid, "Pat Two"));
		// USER_ID is set only once the home screen has listed its games, so this must follow the
		// sign-in above. The returned JSON's id becomes gid.
		gid = new JSONObject(call(false, "POST", "/games.json", "partner_type", "friend", "partner_user_id", GameConstants.getInstance().USER_ID))
				.getString("id");
	}

	/** A raw call to the game server as the app's user (mine) or as Pat. */
	private String call(boolean mine, String method, String path, String... params) throws Exception {
		// The token pair always comes first and the caller's name/value pairs follow. For example,
		// call(false, "POST", "/x", "a", "b") sends auth_token=patToken then a=b.
		List<String> all = new ArrayList<>(Arrays.asList("auth_token", mine ? GameConstants.getInstance().AUTH_TOKEN : patToken));
		all.addAll(Arrays.asList(params));
		return Hosted.call(method, path, all.toArray(new String[0]));
	}

	private void says(boolean mine, String word) throws Exception {
		call(mine, "POST", "/games/" + gid + "/guesses.json", "guess[guess]", word);
	}

	/**
	 * The user guesses first, so Pat's guess is the one that closes the round.
	 */
	void round(String mine, String pats) throws Exception {
		says(true, mine);
		says(false, pats);
	}

	private JSONObject game(boolean mine) throws Exception {
		return new JSONObject(call(mine, "GET", "/games/" + gid + ".json"));
	}

	boolean patSeesMyWord() throws Exception {
		// Reads Pat's view of the game, where partner_guessed tells whether the user has already
		// sent a word this round.
		return game(false).getJSONObject("current_round_guess").getBoolean("partner_guessed");
	}

	private boolean listed(String json) {
		// The trailing comma keeps prefixes from matching. With gid 12, "\"id\":123," does not
		// contain "\"id\":12,".
		return json.contains("\"id\":" + gid + ",");
	}

	private ActivityController<GameScreenActivity> open(boolean finished) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameScreenActivity.class).putExtra("GID", gid);
		// The "finished" extra opens the finished screen straight away. A later test checks that
		// no "game" fragment exists then.
		return Robolectric.buildActivity(GameScreenActivity.class, finished ? intent.putExtra("finished", true) : intent).setup();
	}

	/** Opens the game as the home screen does and waits for the server's copy. */
	GameScreenActivity load(boolean finished) throws Exception {
		GameScreenActivity a = open(finished).get();
		// The first data shown can be a cached copy, so this waits for the server's copy as well
		// as the fragment for the chosen mode.
		Hosted.until(() -> a.getGameData() != null && !a.getGameData().isCachedGame() && frag(a, finished ? "finished" : "game") != null);
		// The short idle lets UI work posted after the fresh data has arrived run before the test
		// looks at views.
		Hosted.idle(100);
		return a;
	}

	static Fragment frag(GameScreenActivity a, String tag) {
		return a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	static <T extends View> T view(GameScreenActivity a, int id) {
		return view(a, "game", id);
	}

	static <T extends View> T view(GameScreenActivity a, String tag, int id) {
		Fragment f = frag(a, tag);
		// Returns null when the fragment is absent or not yet inflated, so shown and text report
		// false or null instead of throwing.
		return f == null || f.getView() == null ? null : (T) f.getView().findViewById(id);
	}

	static String text(GameScreenActivity a, int id) {
		return text(a, "game", id);
	}

	/** The text of a TextView or of a GuessView's word. */
	static String text(GameScreenActivity a, String tag, int id) {
		View v = view(a, tag, id);
		// A GuessView wraps its word, so the text is read from its inner view with id guess.
		return v == null ? null : ((TextView) (v instanceof GuessView ? v.findViewById(guess) : v)).getText().toString();
	}

	static boolean shown(GameScreenActivity a, int id) {
		return shown(a, "game", id);
	}

	static boolean shown(GameScreenActivity a, String tag, int id) {
		View v = view(a, tag, id);
		// Only VISIBLE counts; INVISIBLE and GONE both give false.
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	static String dialog() {
		// There must be a latest alert dialog, or getMessage is called on null.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void confirm() {
		// The idle after the click lets the dialog's handler and its follow-up work run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Hosted.idle(100);
	}

	static String started(Activity a) {
		// Consumes the intent, so a second call returns the activity started after it.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	static void push(String gameId) {
		// A receive intent carrying the game id and message is handed to handleIntent, just as a
		// delivered push would be.
		Robolectric.buildIntentService(GCMIntentService.class, new Intent(GCMBaseIntentService.ACTION_RECEIVE)
				.putExtra(GameNotification.EXTRA_GAME_ID, gameId).putExtra(GameNotification.EXTRA_MESSAGE, "Your turn!"))
				.create().handleIntent();
	}

	/** Types as the user does: focus on the field, then the text. */
	private static void type(GameScreenActivity a, int id, String word) {
		TextView edit = view(a, id);
		edit.requestFocus();
		edit.setText(word);
	}

	private static void sayIt(GameScreenActivity a, String word) {
		type(a, gameSayItEdit, word);
		view(a, gameSayItButton).performClick();
	}

	private static void settings(String prefs, String key, boolean value) {
		// commit writes synchronously, so the value is in place before the next screen reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}

	@Test
	public void openShowsTheCachedCopyAtHalfOpacityThenTheServersRoundsStateAndUnreadCount() throws Exception {
		// Two completed rounds, a pending word "rain" from the user, and one unread chat line from
		// Pat set up every value asserted below.
		start(10, false);
		round("sun", "moon");
		round("star", "sky");
		says(true, "rain");
		call(false, "POST", "/games/" + gid + "/chat_messages.json", "chat_message[message]", "hi");
		ActivityController<GameScreenActivity> c = open(false);
		GameScreenActivity a = c.get();
		Hosted.until(() -> "2".equals(text(a, gameCurrentRoundText)) && !a.getGameData().isCachedGame());
		assertEquals("PAT TWO", text(a, rightUserLabel));
		assertEquals(2, ((ListView) view(a, gameList)).getCount());
		// The left word is the user's word from the last completed round, shown in upper case.
		assertEquals("STAR", text(a, gameCurrentLeftText));
		assertEquals("1", text(a, gameUnreadText));
		// The user's unanswered word is put back into the field, and "this counts" stays hidden.
		assertEquals("rain", text(a, gameSayItEdit));
		assertTrue(shown(a, gameSayItEdit));
		assertFalse(shown(a, gameThisCountsButton));
		c.pause().stop().destroy();

		// Pat's answer completes a third round on the server, which the cached copy does not have
		// yet.
		says(false, "cloud");
		// visible() is left out, so the loop below can step the main looper one task at a time and
		// catch the cached state before fresh data replaces it.
		c = Robolectric.buildActivity(GameScreenActivity.class, new Intent().putExtra("GID", gid)).create().start().postCreate(null).resume();
		GameScreenActivity b = c.get();
		boolean cachedAtHalf = false;
		// Runs up to 1000 steps. When the looper is idle it sleeps 10 ms so background network
		// work can finish.
		for (int i = 0; i < 1000 && (b.getGameData() == null || b.getGameData().isCachedGame()); i++) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
			else shadowOf(Looper.getMainLooper()).runOneTask();
			// Records whether, at any step, the cached copy was on screen at half opacity and
			// still showed round "2".
			cachedAtHalf |= b.getGameData() != null && b.getGameData().isCachedGame()
					&& view(b, gameList).getAlpha() == 0.5f && "2".equals(text(b, gameCurrentRoundText));
		}
		assertTrue(cachedAtHalf);
		c.visible();
		// Once fresh data arrives the round reads "3" and the list returns to full opacity with
		// three rows.
		Hosted.until(() -> "3".equals(text(b, gameCurrentRoundText)) && shown(b, gameThisCountsButton));
		assertEquals(1f, view(b, gameList).getAlpha(), 0);
		assertEquals(3, ((ListView) view(b, gameList)).getCount());
	}

	@Test
	public void pollsEveryFiveSecondsWithNotificationsOffAndAPushForThisGameRefreshes() throws Exception {
		start(10, false);
		// With notifications off, the screen has to poll for changes.
		settings("settings", "notifications", false);
		ActivityController<GameScreenActivity> c;
		Dialog updating;
		// The held server keeps the first update, and so the "Updating..." dialog, going until the screen is gone.
		synchronized (Hosted.server()) {
			c = open(false);
			updating = ShadowDialog.getLatestDialog();
			c.pause().stop().destroy();
		}
		// Destroying the screen must also close the "Updating..." dialog it had opened.
		assertFalse(updating.isShowing());
		c = open(false);
		GameScreenActivity a = c.get();
		Hosted.until(() -> shown(a, game_introMonkey));
		says(false, "cloud");
		// After 3 seconds the change is not yet shown, yet it does appear later. This matches a
		// five-second poll, not an immediate one.
		Hosted.idle(3000);
		assertFalse(shown(a, gameReadyImage));
		Hosted.until(() -> shown(a, gameReadyImage));
		c.pause().stop().destroy();

		// With notifications on there is no poll. Six seconds after the user's word, the screen
		// still shows the old ready state until a push arrives.
		settings("settings", "notifications", true);
		GameScreenActivity b = load(false);
		says(true, "rain");
		Hosted.idle(6000);
		assertTrue(shown(b, gameReadyImage));
		push(gid);
		Hosted.until(() -> "1".equals(text(b, gameCurrentRoundText)));
		assertEquals("CLOUD", text(b, gameCurrentRightText));
	}

	@Test
	public void sayItIgnoresBlankRefusesPlayedWordsPostsAndPutsAFailedWordBack() throws Exception {
		start(10, false);
		round("sun", "moon");
		GameScreenActivity a = load(false);
		// A blank word is ignored without a toast. " Moon " is refused because, trimmed and
		// ignoring case, it matches the played "moon".
		sayIt(a, "   ");
		sayIt(a, " Moon ");
		assertEquals(a.getString(R.string.played_word), ShadowToast.getTextOfLatestToast());
		Hosted.idle(500);
		// Neither refused word may reach the server.
		assertFalse(patSeesMyWord());

		sayIt(a, "tree");
		Hosted.until(this::patSeesMyWord);
		Hosted.until(() -> a.getGameData().getStatus() == GameData.IS_WAITING);
		// A posted word stays in the field while the screen waits for Pat.
		assertEquals("tree", text(a, gameSayItEdit));

		says(false, "bush");
		push(gid);
		Hosted.until(() -> "2".equals(text(a, gameCurrentRoundText)));
		Hosted.idle(3000);
		// Pat deletes the game, so the user's next guess fails on the server.
		call(false, "DELETE", "/games/" + gid + ".json");
		// The held server fails the guess only after the word field's 200 ms fade-out has ended.
		synchronized (Hosted.server()) {
			sayIt(a, "leaf");
			Hosted.idle(300);
		}
		Hosted.until(() -> "Failed to post guess".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure toast, the word is put back into the field and the field is shown
		// again.
		assertEquals("leaf", text(a, gameSayItEdit));
		assertTrue(shown(a, gameSayItEdit));
	}

	@Test
	public void doubleGuessOpensTheSecondFieldPostsBothWordsAndShowsTheBananaChange() throws Exception {
		start(10, false);
		round("sun", "moon");
		GameScreenActivity a = load(false);
		type(a, gameSayItEdit, "salt");
		view(a, gameX2Button).performClick();
		// The idle covers the animation that opens the second field.
		Hosted.idle(600);
		assertTrue(shown(a, gameSayItButtonDouble));
		assertTrue(view(a, gameSayItEdit2).isEnabled());
		// A word already played is refused in the second field too, matching case-insensitively
		// after trimming.
		type(a, gameSayItEdit2, " MOON");
		view(a, gameSayItButtonDouble).performClick();
		assertEquals(a.getString(R.string.played_word), ShadowToast.getTextOfLatestToast());
		Hosted.idle(300);
		assertFalse(patSeesMyWord());

		type(a, gameSayItEdit2, "pepper");
		view(a, gameSayItButtonDouble).performClick();
		// The banana count first appears at the old 10, then counts down to 8: a double guess
		// costs two bananas.
		Hosted.until(() -> shown(a, bananaCount));
		assertEquals("10", text(a, bananaCount));
		Hosted.until(() -> "8".equals(text(a, bananaCount)));
		assertEquals(8, GameConstants.getInstance().getBananaCount());
		JSONObject mine = game(true).getJSONObject("current_round_guess");
		// The server keeps both words, the first as your_guess and the second as backup_guess.
		assertEquals("salt", mine.getString("your_guess"));
		assertEquals("pepper", mine.getString("backup_guess"));
		Hosted.until(() -> "pepper".equals(text(a, gameSayItEdit2)));
	}

	@Test
	public void randomWordPlaysAWordOfTheListForTwoBananas() throws Exception {
		start(10, false);
		GameScreenActivity a = load(false);
		// Tapping the intro monkey plays a random word before any round exists.
		view(a, game_introMonkey).performClick();
		Hosted.until(this::patSeesMyWord);
		String word = game(true).getJSONObject("current_round_guess").getString("your_guess");
		assertTrue(Arrays.asList(a.getResources().getStringArray(R.array.random_word)).contains(word));
		// 10 - 2 = 8: the random word costs two bananas.
		assertEquals(8, new JSONObject(call(true, "GET", "/games.json")).getInt("bananas"));
		Hosted.until(() -> word.equals(text(a, gameSayItEdit)));
	}

	@Test
	public void theUsersGooglePlusPictureShowsOnTheGameScreenAtItsSize() throws Exception {
		start(10, true);
		GameScreenActivity a = load(false);
		Hosted.until(() -> ((ImageView) view(a, gameLeftUserImage)).getDrawable() != null);
		// The profile image is drawn at 64 pixels wide.
		assertEquals(64, ((BitmapDrawable) ((ImageView) view(a, gameLeftUserImage)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void thePartnersGuessCompletesTheRoundAndAMatchShowsTheFinishedScreenWithTheWinSoundThenPlaysAgain() throws Exception {
		start(10, false);
		GameScreenActivity a = load(false);
		sayIt(a, "cat");
		Hosted.until(() -> a.getGameData().getStatus() == GameData.IS_WAITING);
		says(false, "dog");
		push(gid);
		// The round's words first appear in speech bubbles, then the bubbles hide and the round
		// counter moves to 1.
		Hosted.until(() -> "CAT".equals(text(a, left_bubble_text)) && shown(a, left_bubble));
		assertEquals("DOG", text(a, right_bubble_text));
		Hosted.until(() -> "1".equals(text(a, gameCurrentRoundText)) && !shown(a, left_bubble));
		assertEquals("DOG", text(a, gameCurrentRightText));

		List<MediaPlayer> players = new ArrayList<>();
		// Every player gets media info of 1000 ms, so preparing the win sound succeeds. The create
		// listener collects each player made.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		says(false, "fish");
		push(gid);
		Hosted.until(() -> shown(a, gameReadyImage));
		// "Fish" matches Pat's "fish" regardless of case, which finishes the game.
		sayIt(a, "Fish");
		Hosted.until(() -> frag(a, "finished") != null);
		Hosted.idle(300);
		assertEquals("FISH", text(a, "finished", finishedFinalText));
		assertEquals("CAT", text(a, "finished", finishedCurrentLeftText));
		assertEquals("DOG", text(a, "finished", finishedCurrentRightText));
		assertEquals("1", text(a, "finished", finishedCurrentRoundText));
		assertEquals("PAT TWO", text(a, "finished", rightUserLabel));
		// Exactly one player is created and started: the win sound.
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
		assertEquals("FINISHED", game(false).getString("status"));

		view(a, "finished", finishedPlayAgainButton).performClick();
		// Play again starts a new game, so GAME_ID moves off gid and the game fragment returns.
		Hosted.until(() -> !gid.equals(GameConstants.getInstance().GAME_ID) && frag(a, "game").isVisible());
		view(a, gameChatImageButton).performClick();
		Hosted.idle(300);
		view(a, "chat", chatBackButton).performClick();
		Hosted.idle(300);
		assertTrue(frag(a, "game").isVisible() && !frag(a, "chat").isVisible());
	}

	@Test
	public void finishedScreenFromTheListClosesItsOverlayOpensChatGoesHomeAndPlaysAgain() throws Exception {
		start(10, false);
		// The second round's matching words end the game on the server before the screen opens.
		round("cat", "dog");
		round("fish", "fish");
		GameScreenActivity a = load(true);
		assertNull(frag(a, "game"));
		assertEquals("FISH", text(a, "finished", finishedFinalText));
		view(a, "finished", finishedCloseButton).performClick();
		Hosted.idle(1000);
		// Close hides only the overlay; the finished fragment stays in place.
		assertFalse(shown(a, "finished", finishedOverlayScrollView));

		view(a, "finished", gameChatImageButton).performClick();
		Hosted.idle(300);
		assertTrue(frag(a, "chat").isVisible() && !frag(a, "finished").isVisible());
		view(a, "chat", chatBackButton).performClick();
		Hosted.idle(300);
		assertTrue(frag(a, "finished").isVisible() && !frag(a, "chat").isVisible());

		view(a, "finished", gameHomeImageButton).performClick();
		// Home starts the home screen.
		assertEquals(HomeScreenActivity.class.getName(), started(a));

		view(a, "finished", finishedPlayAgainButton).performClick();
		Hosted.until(() -> !gid.equals(GameConstants.getInstance().GAME_ID) && shown(a, game_introMonkey));
		// Play again creates a new game that Pat sees as IN_PLAY, and the finished fragment is
		// removed.
		assertEquals("IN_PLAY", new JSONObject(call(false, "GET", "/games/" + GameConstants.getInstance().GAME_ID + ".json")).getString("status"));
		assertNull(frag(a, "finished"));
	}

	/** Taps Share on the finished screen of a won game: the PNG lands under DCIM and ShareActivity opens. */
	private Intent share(boolean gplus) throws Exception {
		start(10, gplus);
		round("cat", "dog");
		round("fish", "fish");
		GameScreenActivity a = load(true);
		// Storage must report as mounted for the card to be written under DCIM.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		view(a, "finished", gplus ? finishedShareButtonGP : finishedShareButton).performClick();
		Hosted.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
		File png = new File(intent.getStringExtra("imagepath"));
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Say The Same Thing"),
				png.getParentFile());
		assertEquals("\u0089PNG", new String(Arrays.copyOf(Files.readAllBytes(png.toPath()), 4), "ISO-8859-1"));
		return intent;
	}

	private static String postToFacebook(Intent intent) {
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		assertTrue(share.findViewById(postButtonFB).isShown());
		((TextView) share.findViewById(shareText)).setText("We did it");
		share.findViewById(postButtonFB).performClick();
		// The latest dialog here is the progress dialog. Waiting for a different one yields the
		// result dialog.
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		try {
			Hosted.until(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
		} catch (Exception e) {
			// The helper declares no checked exceptions, so a timeout is rethrown as an assertion
			// failure.
			throw new AssertionError(e);
		}
		return dialog();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shareRendersTheGameCardToAPngAndPostsItToFacebookOrReportsTheError() throws Exception {
		Intent intent = share(false);
		assertEquals("Game has been posted to Facebook!", postToFacebook(intent));
		// Clearing the active session makes the second post fail, which must show the error
		// dialog.
		com.facebook.Session.getActiveSession().closeAndClearTokenInformation();
		assertEquals("There was an error posting to Facebook!", postToFacebook(intent));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shareForAGooglePlusUserStartsTheGooglePlusShare() throws Exception {
		Intent intent = share(true);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		assertTrue(share.findViewById(postButtonGPLUS).isEnabled());
		((TextView) share.findViewById(shareText)).setText("We did it");
		share.findViewById(postButtonGPLUS).performClick();
		// The Google+ share starts a send-for-result carrying the typed text and the card's URI
		// taken from the imageuri extra.
		Intent send = shadowOf(share).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("We did it", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(intent.getStringExtra("imageuri"), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		// Feeding RESULT_OK back to the activity brings up the success dialog.
		shadowOf(share).receiveResult(send, Activity.RESULT_OK, null);
		assertEquals("Game has been posted to Google+!", dialog());
	}

	@Test
	public void chatListsMessagesByRoundSendsMarksReadAndBackReturnsToTheGame() throws Exception {
		start(10, false);
		// One line before the first round and one after it: the user has two unread messages.
		call(false, "POST", "/games/" + gid + "/chat_messages.json", "chat_message[message]", "hi");
		round("sun", "moon");
		call(false, "POST", "/games/" + gid + "/chat_messages.json", "chat_message[message]", "so close");
		GameScreenActivity a = load(false);
		assertEquals("2", text(a, gameUnreadText));
		view(a, gameChatImageButton).performClick();
		// Opening chat marks the messages read on the server and hides the unread badge.
		Hosted.until(() -> game(true).getInt("unread_chat_messages") == 0);
		assertFalse(shown(a, gameUnreadText));
		Hosted.until(() -> shown(a, "chat", chatList));
		ListView list = view(a, "chat", chatList);
		// Four rows for two messages. Row 1 is "hi", and row 2 is the round 1 separator showing
		// the user's word "sun".
		assertEquals(4, list.getCount());
		assertEquals("hi", ((ChatData) list.getItemAtPosition(1)).getMessage());
		View header = list.getAdapter().getView(2, null, list);
		assertEquals("Round 1", ((TextView) header.findViewById(chatSeperatorRoundText)).getText().toString());
		assertEquals("sun", ((TextView) header.findViewById(chatSeperatorUserText)).getText().toString());

		TextView edit = view(a, "chat", chatMessageEdit);
		edit.requestFocus();
		assertTrue(shown(a, "chat", chatSayItButton));
		edit.setText("yes!");
		view(a, "chat", chatSayItButton).performClick();
		// Sending adds a row at once, before the server answers.
		assertEquals(5, list.getCount());
		Hosted.until(() -> game(false).getJSONArray("chat_messages").length() == 3);
		JSONObject sent = game(false).getJSONArray("chat_messages").getJSONObject(2).getJSONObject("chat_message");
		// The server stores the message with the current round, 1.
		assertEquals("yes! 1", sent.getString("message") + " " + sent.getInt("round"));
		Hosted.until(() -> a.getGameData().getChatData().size() == 4);
		Hosted.idle(100);
		// After the refresh the user's message may sit at row 3 or 4, so either position is
		// accepted.
		ChatData mine = (ChatData) list.getItemAtPosition("yes!".equals(((ChatData) list.getItemAtPosition(3)).getMessage()) ? 3 : 4);
		// The message has a timestamp, which confirms the refresh replaced the local row with the
		// server's copy.
		assertTrue(mine.isUser() && mine.getTimeStamp() != null);

		view(a, "chat", chatBackButton).performClick();
		Hosted.idle(300);
		assertTrue(frag(a, "game").isVisible() && !frag(a, "chat").isVisible());
	}

	private static View stampSlot(GameScreenActivity a, int page, int id) {
		// The support FragmentPagerAdapter tags each page "android:switcher:<pager
		// id>:<position>", so this finds the page at that position.
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + stampPager + ":" + page).getView().findViewById(id);
	}

	/** Picks the first stamp of the open board's first page and stamps the user's word with it. */
	private void heartOnMyWord(GameScreenActivity a) throws Exception {
		stampSlot(a, 0, stampImage1).performClick();
		Hosted.idle(500);
		GuessView mine = view(a, gameCurrentLeftText);
		mine.performClick();
		// A second child on the GuessView means the stamp has been drawn on the word.
		Hosted.until(() -> mine.getChildCount() == 2);
		assertEquals("HEART", stampOn(true));
	}

	private String stampOn(boolean mine) throws Exception {
		JSONArray rounds = game(true).getJSONArray("completed_rounds");
		for (int i = 0; i < rounds.length(); i++) {
			JSONObject r = rounds.getJSONObject(i).getJSONObject("completed_round");
			// mine selects the round whose user_id is the user's, and false selects Pat's. The
			// first stamp of the first match is returned, or null when no round matches.
			if (mine == String.valueOf(r.getInt("user_id")).equals(GameConstants.getInstance().USER_ID)) {
				return r.getJSONArray("stamps").getJSONObject(0).getJSONObject("stamp").getString("stamp");
			}
		}
		return null;
	}

	@Test
	public void stampBoardPagesTheCatalogStampsAGuessOrPromptsForBananasAndSendsCustomText() throws Exception {
		// Three bananas: the custom stamp (2) is affordable, the 3-banana stamp is not, and the
		// first-page stamp uses up the last one.
		start(3, false);
		round("sun", "moon");
		GameScreenActivity a = load(false);
		// The catalog of 10 stamps fills three pages of the board.
		Hosted.until(() -> GameConstants.getInstance().stampList.size() == 10);
		view(a, stampsButton).performClick();
		Hosted.idle(1000);
		ViewPager pager = a.findViewById(stampPager);
		assertTrue(a.findViewById(stampboard_layout_paging).isShown());
		assertEquals(3, pager.getAdapter().getCount());
		a.findViewById(pageRightButton).performClick();
		a.findViewById(pageRightButton).performClick();
		Hosted.idle(500);
		assertEquals(2, pager.getCurrentItem());
		// The third page's custom stamp costs 2.
		assertEquals("2", ((TextView) stampSlot(a, 2, cost3)).getText().toString());
		((TextView) stampSlot(a, 2, customStampEdit)).setText("wow");
		stampSlot(a, 2, button_ok).performClick();
		Hosted.idle(500);
		assertTrue(a.findViewById(stampboard_layout_tap).isShown());
		GuessView partners = view(a, gameCurrentRightText);
		partners.performClick();
		Hosted.until(() -> a.findViewById(stampMonkey).getVisibility() == View.VISIBLE);
		Hosted.until(() -> partners.getChildCount() == 2);
		Hosted.until(() -> a.findViewById(stampMonkey).getVisibility() == View.GONE);
		// The custom text is stored in upper case on Pat's word, and the count drops 3 - 2 = 1.
		assertEquals("WOW", stampOn(false));
		assertEquals(1, GameConstants.getInstance().getBananaCount());

		view(a, stampsButton).performClick();
		Hosted.idle(1000);
		a.findViewById(pageLeftButton).performClick();
		Hosted.idle(500);
		assertEquals(1, pager.getCurrentItem());
		// This stamp costs 3, more than the 1 banana left, so tapping it asks for bananas and
		// confirming opens the store.
		assertEquals("3", ((TextView) stampSlot(a, 1, cost2)).getText().toString());
		stampSlot(a, 1, stampImage2).performClick();
		assertEquals(a.getString(R.string.banana_dialog_stamp_message), dialog());
		confirm();
		assertEquals(StoreActivity.class.getName(), started(a));

		a.findViewById(pageLeftButton).performClick();
		Hosted.idle(500);
		heartOnMyWord(a);
		// The first-page stamp takes the last banana: 1 - 1 = 0.
		assertEquals(0, GameConstants.getInstance().getBananaCount());
	}

	@Test
	public void aStampTheServerRefusesLeavesTheBoardFreeForTheNextStamp() throws Exception {
		start(3, false);
		round("sun", "moon");
		GameScreenActivity a = load(false);
		Hosted.until(() -> GameConstants.getInstance().stampList.size() == 10);
		// Two bananas go on Pat's word elsewhere: the server then refuses the custom stamp (2) that the app still allows.
		int guessId = game(true).getJSONArray("completed_rounds").getJSONObject(1).getJSONObject("completed_round").getInt("id");
		// Index 1 of completed_rounds is the round whose id receives the two-banana stamp.
		call(true, "POST", "/games/" + gid + "/guesses/" + guessId + "/stamps.json", "stamp", "wow");
		view(a, stampsButton).performClick();
		Hosted.idle(1000);
		a.findViewById(pageRightButton).performClick();
		a.findViewById(pageRightButton).performClick();
		Hosted.idle(500);
		((TextView) stampSlot(a, 2, customStampEdit)).setText("yay");
		stampSlot(a, 2, button_ok).performClick();
		Hosted.idle(500);
		// The server refuses this stamp, and the wait lets the refusal come back.
		view(a, gameCurrentRightText).performClick();
		Hosted.idle(1500);

		view(a, stampsButton).performClick();
		Hosted.idle(1000);
		a.findViewById(pageLeftButton).performClick();
		a.findViewById(pageLeftButton).performClick();
		Hosted.idle(500);
		// A later stamp must still go through once the refused one has failed.
		heartOnMyWord(a);
	}

	@Test
	public void thisCountsAsksThenPostsAndWhenBothAskTheGameFinishes() throws Exception {
		start(10, false);
		round("sofa", "couch");
		GameScreenActivity a = load(false);
		view(a, gameThisCountsButton).performClick();
		// Tapping "this counts" first explains itself in a dialog, and only confirming posts the
		// request.
		assertEquals(a.getString(R.string.this_counts_explanation), dialog());
		confirm();
		Hosted.until(() -> game(true).getJSONObject("manual_finish").getBoolean("requested"));
		// One request alone leaves the game in play.
		assertEquals("IN_PLAY", game(true).getString("status"));
		call(false, "POST", "/games/" + gid + "/manual_finish.json");
		push(gid);
		// Once Pat also asks and a push arrives, the finished screen shows the user's last word as
		// the final word.
		Hosted.until(() -> frag(a, "finished") != null);
		assertEquals("SOFA", text(a, "finished", finishedFinalText));
		assertEquals("FINISHED", game(false).getString("status"));
	}

	@Test
	public void endGameConfirmsDeletesTheGameForBothAndCloses() throws Exception {
		start(10, false);
		GameScreenActivity a = load(false);
		// The game is listed for Pat before the end.
		assertTrue(listed(call(false, "GET", "/games.json")));
		view(a, gameEndButton).performClick();
		assertEquals("Are you sure you want to end this game?", dialog());
		confirm();
		Hosted.until(a::isFinishing);
		assertFalse(listed(call(false, "GET", "/games.json")));
		// After confirming, the screen finishes and neither player's list has the game.
		assertFalse(listed(call(true, "GET", "/games.json")));
	}

	@Test
	public void aFailedFetchSaysSoAndOkGoesHomeAndAnotherGameTypeAsksToUpgrade() throws Exception {
		start(10, false);
		GameScreenActivity a = load(false);
		// Passing null games to the screen stands for a failed fetch and brings up the connection
		// dialog.
		a.setGames(null);
		assertEquals("Could not update game! There was a connection problem!", dialog());
		confirm();
		assertEquals(HomeScreenActivity.class.getName(), started(a));

		// A game of another type is created, and opening it must ask the user to upgrade.
		gid = new JSONObject(call(false, "POST", "/games.json", "partner_type", "friend", "partner_user_id", GameConstants.getInstance().USER_ID,
				"game[game_type]", "FRIEND_MASH")).getString("id");
		// The dialog already showing is kept, so the wait below sees only a new one.
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		GameScreenActivity b = open(false).get();
		Hosted.until(() -> ShadowAlertDialog.getLatestAlertDialog() != failed);
		assertTrue(dialog().startsWith("You are trying to see a game unsupported"));
		confirm();
		// Confirming opens the app's market page.
		assertEquals("market://details?id=com.EvnoLin.SayTheSameThing", shadowOf(b).getNextStartedActivity().getDataString());
	}

	@Test
	public void withAdsTheBannerShowsInPlayBackGoesToChartboostFirstAndAWinFiresKiipRatingAndAnalytics() throws Exception {
		start(10, false);
		round("a", "b");
		round("c", "d");
		ActivityController<GameScreenActivity> c = open(false);
		GameScreenActivity a = c.get();
		Hosted.until(() -> frag(a, "game") != null && a.getGameData() != null && !a.getGameData().isCachedGame());
		// The banner is looked up once and its visibility is followed across screens.
		View banner = a.findViewById(adGame);
		says(false, "e");
		push(gid);
		Hosted.until(() -> shown(a, gameReadyImage));
		sayIt(a, "f");
		Hosted.until(() -> "3".equals(text(a, gameCurrentRoundText)));
		assertEquals(View.VISIBLE, banner.getVisibility());
		view(a, gameChatImageButton).performClick();
		Hosted.idle(300);
		// Chat hides the banner.
		assertEquals(View.GONE, banner.getVisibility());
		// After a restart, back from chat returns to the game and the banner shows again.
		c.pause().stop().restart().start().resume();
		a.onBackPressed();
		Hosted.idle(300);
		assertTrue(frag(a, "game").isVisible());
		assertEquals(View.VISIBLE, banner.getVisibility());

		ShadowLog.clear();
		says(false, "g");
		sayIt(a, "g");
		Hosted.until(() -> frag(a, "finished") != null);
		assertEquals(View.GONE, banner.getVisibility());
		// Winning logs the reward callback once, with no reward.
		assertTrue(ShadowLog.getLogsForTag(AppSettings.TAG).stream().anyMatch(l -> l.msg.equals("onPoptart reward=null")));
		push(gid);
		// A push for the finished game reports it as finished again, but the reward callback is
		// not repeated.
		Hosted.until(() -> ShadowLog.getLogsForTag(AppSettings.TAG).stream().filter(l -> l.msg.endsWith("game finished")).count() >= 2);
		assertEquals(1, ShadowLog.getLogsForTag(AppSettings.TAG).stream().filter(l -> l.msg.startsWith("onPoptart")).count());
		a.onBackPressed();
		assertTrue(a.isFinishing());

		ShadowLog.clear();
		// With ads turned off in the store settings, a finished game shows no banner and logs no
		// reward callback.
		settings("store", "show_ads", false);
		GameScreenActivity b = load(true);
		assertEquals(View.GONE, b.findViewById(adGame).getVisibility());
		assertFalse(b.isShowingAds());
		assertFalse(ShadowLog.getLogsForTag(AppSettings.TAG).stream().anyMatch(l -> l.msg.startsWith("onPoptart")));
	}

	@Test
	public void aGuessAnsweredWithAPageThatIsNoJsonGoesToTheErrorListener() throws Exception {
		Hosted.fresh(null);
		// The anonymous subclass reaches the protected parseNetworkResponse and feeds it an HTML
		// body.
		com.android.volley.Response<GameData> response = new com.EvnoLin.SayTheSameThing.requests.PostGuessRequest("tree", null, null) {
			com.android.volley.Response<GameData> parse() {
				return parseNetworkResponse(new com.android.volley.NetworkResponse("<html>Bad Gateway</html>".getBytes()));
			}
		}.parse();
		// A body that is not JSON yields a failed response instead of an exception.
		assertFalse(response.isSuccess());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aStampFileThatIsNoImageDecodesToNothing() throws Exception {
		File file = File.createTempFile("stamp", ".png");
		file.deleteOnExit();
		// An HTML body saved as a .png must decode to null.
		Files.write(file.toPath(), "<html>Not found</html>".getBytes("UTF-8"));
		assertNull(com.EvnoLin.SayTheSameThing.util.StampFetcher.decodeSampledBitmapFromFile(file.getPath()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aGameCardThatCouldNotBeWrittenIsMadeAgainOnTheNextShare() throws Exception {
		start(10, false);
		round("cat", "dog");
		round("fish", "fish");
		GameScreenActivity a = load(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Say The Same Thing");
		// A plain file takes the place of the card's folder, so writing the card fails and the
		// error toast appears.
		folder.getParentFile().mkdirs();
		assertTrue(folder.createNewFile());
		view(a, "finished", finishedShareButton).performClick();
		Hosted.until(() -> a.getString(R.string.gamecard_error).equals(ShadowToast.getTextOfLatestToast()));
		// Once the file is removed, the next share makes the card again and opens the share screen
		// with both extras.
		assertTrue(folder.delete());
		view(a, "finished", finishedShareButton).performClick();
		Hosted.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertTrue(new File(intent.getStringExtra("imagepath")).isFile());
		assertTrue(intent.getStringExtra("imageuri") != null);
	}

	@Test
	public void leavingTheGameDuringTheBananaCountDownDoesNotCrash() throws Exception {
		start(10, false);
		ActivityController<GameScreenActivity> c = open(false);
		// The banana count view must exist before the count-down starts.
		Hosted.until(() -> frag(c.get(), "game") != null && view(c.get(), bananaCount) != null);
		List<Throwable> crashes = new ArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions thrown on any thread while the screen goes away. The old handler is
		// restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			// Starts a count-down from 8 by -2, then destroys the screen 300 ms into it.
			GameConstants.getInstance().setBananaCount(8, -2);
			Hosted.idle(300);
			c.pause().stop().destroy();
			// Gives the count-down time to run past the destroyed screen.
			Hosted.idle(2500);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// List.of() is empty, so any collected exception fails the test.
		assertEquals(List.of(), crashes);
	}
}
