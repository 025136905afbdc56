/*
 * Tests the finished-games screen. The setup uses HomeScreenTest's server helpers and
 * StoreTest.home to open the home screen for a Facebook id. previous taps the home screen's
 * button, waits for the launch and builds PreviousGamesActivity from that intent. The tests cover
 * paging through twelve finished games, opening one and going back, recreation, the empty case,
 * and how a single game entry is read.
 */
package com.EvnoLin.SayTheSameThing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.EvnoLin.SayTheSameThing.activities.GameScreenActivity;
import com.EvnoLin.SayTheSameThing.activities.HomeScreenActivity;
import com.EvnoLin.SayTheSameThing.activities.PreviousGamesActivity;
import com.EvnoLin.SayTheSameThing.adapters.PreviousGamesAdapter;
import com.EvnoLin.SayTheSameThing.fragments.GameFinishedFragment;
import com.EvnoLin.SayTheSameThing.tasks.PreviousGamesTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The previous games job: the pages of finished games, opening one, the empty case and back. */
@RunWith(RobolectricTestRunner.class)
public class PreviousGamesTest {

	/**
	 * The activity is built from the intent the home screen started, so any extras it set carry
	 * over.
	 */
	static PreviousGamesActivity previous(HomeScreenActivity home) throws Exception {
		home.findViewById(R.id.homePreviousButton).performClick();
		Intent intent = Hosted.next(home);
		assertEquals(PreviousGamesActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PreviousGamesActivity.class, intent).setup().get();
	}

	@Test
	public void finishedGamesPageInWithPartnerWordAndTimeOpenOnTheFinishedScreenAndBackGoesHome() throws Exception {
		// This class has no setUp, so state is reset here before players are created.
		Hosted.fresh(null);
		String me = HomeScreenTest.tok(HomeScreenTest.player("prev-me", "Me prev-me")),
				partner = HomeScreenTest.tok(HomeScreenTest.player("prev-partner", "Pat Partner"));
		int newest = 0;
		for (int i = 0; i < 12; i++) {
			// Each game starts with the partner's word and Ann answers with the same word, so
			// every game ends after one round; newest ends as the id of the word11 game.
			newest = new JSONObject(Hosted.call("POST", "/games.json", "auth_token", partner, "partner_fb_uid", "prev-me",
					"start_guess1", "word" + i)).getInt("id");
			Hosted.call("POST", "/games/" + newest + "/guesses.json", "auth_token", me, "guess[guess]", "word" + i);
		}
		// The row's time stamp is expected to begin with today's date in this pattern.
		String today = new SimpleDateFormat("MMM dd, yyyy").format(new Date());
		HomeScreenActivity home = StoreTest.home("prev-me");
		PreviousGamesActivity previous = previous(home);
		ListView list = previous.findViewById(android.R.id.list);
		Hosted.until(() -> list.getVisibility() == View.VISIBLE);
		PreviousGamesAdapter games = (PreviousGamesAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(View.GONE, previous.findViewById(R.id.progressBar).getVisibility());
		// Only the first page is loaded: 10 of the 12 games, newest first, so row 0 shows WORD11.
		assertEquals(10, games.getCount());
		View row = games.getView(0, null, list);
		assertEquals("Pat Partner", ((TextView) row.findViewById(R.id.homeItemNameText)).getText().toString());
		assertEquals("WORD11", ((TextView) row.findViewById(R.id.homeItemUserText)).getText().toString());
		assertEquals(previous.getString(R.string.completed_rounds, 1), ((TextView) row.findViewById(R.id.homeItemRoundText)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.timeStamp)).getText().toString().startsWith(today));
		float y = list.getChildAt(0).getHeight() / 2f;
		// Position 1 of the wrapped list is the adapter's first game, so position 0 is a header;
		// tapping it must start nothing.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, y, 0));
		Hosted.idle(200);
		assertNull(shadowOf(previous).getNextStartedActivity());

		for (int i = 0; i < 3; i++) {
			// Each scroll to the last row, with idle time, lets the next page load; in the end all
			// 12 are present and the oldest, WORD0, is last.
			list.setSelection(list.getCount() - 1);
			Hosted.idle(500);
		}
		assertEquals(12, games.getCount());
		assertEquals("WORD0", ((GameInfo) games.getItem(11)).getCurrentUserGuess());

		list.setSelection(0);
		Hosted.idle(200);
		// Position 1 is the newest game; its id goes to the game screen, which shows it as
		// finished.
		list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
		Intent open = shadowOf(previous).getNextStartedActivity();
		assertEquals(String.valueOf(newest), open.getStringExtra("GID"));
		GameScreenActivity game = Robolectric.buildActivity(GameScreenActivity.class, open).setup().get();
		Hosted.until(() -> game.getSupportFragmentManager().findFragmentByTag("finished") instanceof GameFinishedFragment);

		previous.findViewById(R.id.backButton).performClick();
		assertEquals(HomeScreenActivity.class.getName(), Hosted.next(previous).getComponent().getClassName());
	}

	@Test
	public void recreatingThePreviousGamesScreenKeepsOneList() throws Exception {
		HomeScreenActivity home = StoreTest.home("prev-turn");
		home.findViewById(R.id.homePreviousButton).performClick();
		ActivityController<PreviousGamesActivity> controller = Robolectric.buildActivity(PreviousGamesActivity.class, Hosted.next(home)).setup();
		controller.recreate();
		// After recreation the content view must still hold a single child.
		assertEquals(1, ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildCount());
	}

	@Test
	public void noFinishedGamesSaysSoAndReturnsHome() throws Exception {
		HomeScreenActivity home = StoreTest.home("prev-none");
		PreviousGamesActivity previous = previous(home);
		// ProgressDialog extends AlertDialog, so the loading dialog is excluded to find the real
		// message.
		Hosted.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("You don't have any completed games!", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(HomeScreenActivity.class.getName(), Hosted.next(previous).getComponent().getClassName());
	}

	@Test
	public void gameTimesAreReadAsGmtAndShownLocallyAndABrokenEntryBecomesNull() throws Exception {
		Hosted.fresh(null);
		TimeZone zone = TimeZone.getDefault();
		// A fixed zone makes the expected local time certain; finally puts the old default back
		// for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		Method extract = PreviousGamesTask.class.getDeclaredMethod("extractInfo", JSONObject.class);
		extract.setAccessible(true);
		try {
			PreviousGamesTask task = new PreviousGamesTask(0);
			JSONObject game = new JSONObject("{\"id\": 9, \"complete_rounds\": 3, \"other_user\": {\"fb_uid\": \"1\", \"gplus_uid\": null,"
					+ " \"display_name\": \"Pat\", \"shows_photo_to_random\": true}, \"last_round_guesses\": {\"you\": \"apple\"},"
					+ " \"last_guess_time\": \"2013-07-04T18:05:09Z\"}");
			// extractInfo is private, so it is called through reflection on a task made only for
			// this.
			GameInfo info = (GameInfo) extract.invoke(task, game);
			// The stamp is read as GMT and shown in New York time: 18:05 GMT gives 2:05 PM local,
			// four hours earlier.
			assertEquals("Jul 04, 2013 2:05 PM", info.getTimeStamp());
			assertEquals("APPLE", info.getCurrentUserGuess());
			assertEquals(3, info.getNumberOfRounds());
			// An unreadable time still gives an entry, only without a stamp.
			assertNull(((GameInfo) extract.invoke(task, game.put("last_guess_time", "yesterday"))).getTimeStamp());
			game.remove("last_round_guesses");
			// Without last_round_guesses, no entry is made at all.
			assertNull(extract.invoke(task, game));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
