/*
 * Checks how GameScreenTask turns a server game and its chat into GameData and ChatData lists,
 * using JSON built by game and chat in which the signed-in user is 3 and the partner is 7. It then
 * checks GuessView's stamp children and the banana limits on a live game screen driven through
 * GameScreenTest's helpers.
 */
package com.EvnoLin.SayTheSameThing;

import android.app.AlertDialog;
import android.view.View;

import com.EvnoLin.SayTheSameThing.activities.GameScreenActivity;
import com.EvnoLin.SayTheSameThing.activities.StoreActivity;
import com.EvnoLin.SayTheSameThing.data.SocialNetwork;
import com.EvnoLin.SayTheSameThing.tasks.GameScreenTask;
import com.EvnoLin.SayTheSameThing.views.GuessView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static com.EvnoLin.SayTheSameThing.GameScreenTest.*;
import static com.EvnoLin.SayTheSameThing.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the game screen rests on: parsing a game and its chat, played words and banana thresholds. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

	/** A game as the server sends it, the partner being user 7; rounds are "round user guess" triples. */
	private static JSONObject game(String status, String current, String... rounds) throws Exception {
		// Each triple becomes a completed round whose id is 100 plus its position, so "2 7 cloud"
		// given fourth gets id 103. complete_rounds counts two guesses per round, so four triples
		// give 2.
		JSONArray list = new JSONArray();
		for (int i = 0; i < rounds.length; i++) {
			String[] r = rounds[i].split(" ");
			list.put(new JSONObject().put("completed_round", new JSONObject().put("id", 100 + i).put("round", Integer.parseInt(r[0]))
					.put("user_id", Integer.parseInt(r[1])).put("guess", r[2]).put("stamps", new JSONArray())));
		}
		// Every game has manual_finish requested, two unread messages and an empty chat unless a
		// test replaces chat_messages.
		return new JSONObject().put("id", 1).put("status", status).put("game_type", "NORMAL").put("complete_rounds", rounds.length / 2)
				.put("completed_rounds", list).put("is_random_partner", false)
				.put("other_user", new JSONObject("{\"id\": 7, \"display_name\": \"Pat Two\", \"fb_uid\": \"pat\", \"gplus_uid\": null,"
						+ " \"shows_photo_to_random\": true}"))
				.put("current_round_guess", new JSONObject(current)).put("unread_chat_messages", 2).put("ad_frequency", 3)
				.put("ad_service", "Chartboost").put("manual_finish", new JSONObject().put("requested", true))
				.put("chat_messages", new JSONArray());
	}

	private static JSONObject chat(int user, int round, String message, String time) throws Exception {
		// Wraps each message in a chat_message object with a UTC timestamp; the time argument lets
		// a test set the order of messages within a round.
		return new JSONObject().put("chat_message", new JSONObject().put("user_id", user).put("round", round).put("message", message)
				.put("timestamp", "2014-03-01 " + time + " UTC"));
	}

	@Test
	public void buildGameDataGivesStatusOneToFourFromStatusAndThisRound() throws Exception {
		Hosted.fresh(null);
		// The status comes from the game status together with current_round_guess. FINISHED and
		// IN_PLAY map directly, a your_guess marks the user as waiting, and partner_guessed true
		// marks the partner as ready.
		assertEquals(GameData.FINISHED, GameScreenTask.buildGameData(game("FINISHED", "{\"partner_guessed\": false}")).getStatus());
		assertEquals(GameData.IN_PLAY, GameScreenTask.buildGameData(game("IN_PLAY", "{\"partner_guessed\": false}")).getStatus());
		GameData waiting = GameScreenTask.buildGameData(game("IN_PLAY",
				"{\"partner_guessed\": false, \"your_guess\": \"tree\", \"backup_guess\": \"bush\"}"));
		assertEquals(GameData.IS_WAITING, waiting.getStatus());
		assertEquals("tree", waiting.getUserGuess());
		assertEquals("bush", waiting.getBackupGuess());
		// A JSON null backup guess becomes null, not the text null.
		assertNull(GameScreenTask.buildGameData(game("IN_PLAY",
				"{\"partner_guessed\": false, \"your_guess\": \"tree\", \"backup_guess\": null}")).getBackupGuess());
		GameData ready = GameScreenTask.buildGameData(game("IN_PLAY", "{\"partner_guessed\": true}"));
		assertEquals(GameData.OPPONENT_READY, ready.getStatus());
		assertTrue(ready.isFinishRequested());
		assertEquals(2, ready.getUnread());
	}

	@Test
	public void buildGameDataOrdersRoundsNewestFirstSidesThemByUserIdAndKeepsPlayedWords() throws Exception {
		Hosted.fresh(null);
		// The rounds are given out of order, and round 2 must come first. User 3's guesses fill
		// the user side and user 7's fill the partner side.
		JSONObject json = game("IN_PLAY", "{\"partner_guessed\": false}", "2 3 rain", "1 7 Moon", "1 3 sun", "2 7 cloud");
		// The stamp goes on the fourth entry, cloud, so it appears as the partner's stamp in round
		// 2.
		json.getJSONArray("completed_rounds").getJSONObject(3).getJSONObject("completed_round").getJSONArray("stamps")
				.put(new JSONObject("{\"stamp\": {\"position\": 0, \"icon_number\": 0, \"stamp\": \"WOW\", \"hex_color\": null,"
						+ " \"font_postscript_name\": null}}"));
		GameData data = GameScreenTask.buildGameData(json);
		List<CompletedRound> rounds = data.getRounds();
		assertEquals(2, rounds.get(0).getRound());
		assertEquals("rain", rounds.get(0).getUserGuess());
		assertEquals("cloud", rounds.get(0).getPartnerGuess());
		// The partner guess id is the completed round's id, 100 + 3.
		assertEquals(103, rounds.get(0).getPartnerGuessId());
		assertEquals("WOW", rounds.get(0).getPartnerStampList().get(0).getText());
		assertEquals("sun", rounds.get(1).getUserGuess());
		assertEquals("Moon", rounds.get(1).getPartnerGuess());
		// hasPlayed trims and ignores case, so " moon " and RAIN match, while a blank word does
		// not count.
		assertTrue(data.hasPlayed(" moon "));
		assertTrue(data.hasPlayed("RAIN"));
		assertFalse(data.hasPlayed("snow"));
		assertFalse(data.hasPlayed(" "));
		// When an fb_uid is present, the partner's id is that uid and the game server id is the
		// numeric id 7.
		assertEquals("pat", data.getPartner().getId());
		assertEquals(7, data.getPartner().getGameServerId());

		// With only a gplus_uid, the partner becomes a Google partner and the photo flag is copied
		// as given.
		json.put("other_user", new JSONObject("{\"id\": 7, \"display_name\": \"Pat Two\", \"fb_uid\": null, \"gplus_uid\": \"gp-7\","
				+ " \"shows_photo_to_random\": false}"));
		FriendData gplus = GameScreenTask.buildGameData(json).getPartner();
		assertEquals("gp-7", gplus.getId());
		assertEquals(SocialNetwork.GOOGLE, gplus.getSocialNetwork());
		assertFalse(gplus.doesPartnerShowPhotoToRandom());
	}

	@Test
	public void buildChatDataGroupsRoundsOldestFirstUnderTheirWordsWithTheNewestMessageFirst() throws Exception {
		Hosted.fresh(null);
		JSONObject json = game("IN_PLAY", "{\"partner_guessed\": false}", "1 3 sun", "1 7 moon", "2 3 rain", "2 7 cloud");
		// The messages are listed out of order to test the grouping: one in round 0, three in
		// round 1 at 05, 09 and 07 seconds, and two in round 2 at the same time.
		json.put("chat_messages", new JSONArray().put(chat(7, 1, "a", "10:00:05")).put(chat(3, 0, "hello", "09:00:00"))
				.put(chat(3, 1, "b", "10:00:09")).put(chat(7, 1, "c", "10:00:07")).put(chat(7, 2, "d", "11:00:00"))
				.put(chat(3, 2, "e", "11:00:00")));
		GameData data = GameScreenTask.buildGameData(json);
		List<ChatData> chats = GameScreenTask.buildChatData(json, data);
		StringBuilder order = new StringBuilder();
		for (ChatData c : chats) {
			order.append(c.isSeperator() ? "[" + c.getRound() + " " + c.getUserGuess() + "/" + c.getPartnerGuess() + "]"
					: c.getMessage() + (c.isUser() ? "+" : "-")).append(' ');
		}
		// Round 0 chat comes before every separator, and each round's separator shows both
		// guesses. Its messages follow newest first, giving b, c, a. At equal times d, listed
		// first in the input, stays ahead of e, and user 3's messages are marked with a plus.
		assertEquals("hello+ [1 sun/moon] b+ c- a- [2 rain/cloud] d- e+ ", order.toString());
	}

	@Test
	public void aGuessTakesMoreStampsThanItHasSlots() throws Exception {
		Hosted.fresh(null);
		GuessView guess = new GuessView(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 8; i++) guess.addStamp(new Stamp("WOW", 2));
		assertEquals(9, guess.getChildCount());
	}

	@Test
	public void twoBananasAreEnoughForTwoWordsAndForAStampCostingTwo() throws Exception {
		GameScreenTest game = new GameScreenTest();
		// The player starts with 2 bananas; after one round, the double-word button must show the
		// double Say-it button rather than a banana dialog.
		game.start(2, false);
		game.round("sun", "moon");
		GameScreenActivity a = game.load(false);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		view(a, gameX2Button).performClick();
		Hosted.idle(600);
		assertTrue(shown(a, gameSayItButtonDouble));

		// Waits for the ten stamps to load. The fourth stamp costs 2, exactly the bananas held, so
		// choosing it must open no new dialog and must leave the stamp board's tap layer showing.
		Hosted.until(() -> GameConstants.getInstance().stampList.size() == 10);
		a.showStampBoard();
		Hosted.idle(1000);
		Stamp thumbs = GameConstants.getInstance().stampList.get(3);
		assertEquals(2, thumbs.getBananaCost());
		a.selectStamp(thumbs);
		Hosted.idle(500);
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(a.findViewById(stampboard_layout_tap).isShown());
	}

	@Test
	public void withOneBananaX2TheRandomWordAndTheFieldOfANewGameOpenTheBananaDialogToTheStore() throws Exception {
		GameScreenTest game = new GameScreenTest();
		game.start(1, false);
		GameScreenActivity a = game.load(false);
		View edit = view(a, gameSayItEdit);
		edit.requestFocus();
		// With one banana, a new game's word field refuses focus and opens the banana dialog
		// instead.
		assertFalse(edit.hasFocus());
		assertEquals(a.getString(R.string.banana_dialog_message), dialog());
		view(a, gameX2Button).performClick();
		assertEquals(a.getString(R.string.banana_dialog_double_message), dialog());
		confirm();
		// Confirming the double-word dialog opens the store.
		assertEquals(StoreActivity.class.getName(), started(a));
		// The dialog shadow is reset so the next check sees only the dialog opened by tapping the
		// monkey.
		ShadowAlertDialog.reset();
		view(a, game_introMonkey).performClick();
		assertEquals(a.getString(R.string.banana_dialog_message), dialog());
		Hosted.idle(300);
		// None of these taps may have sent a word to the partner.
		assertFalse(game.patSeesMyWord());

		game.round("sun", "moon");
		GameScreenActivity b = game.load(false);
		View again = view(b, gameSayItEdit);
		again.requestFocus();
		// After a round has been played, the word field of the reloaded game takes focus and the
		// Say it button shows, even with one banana.
		assertTrue(again.hasFocus());
		Hosted.idle(300);
		assertTrue(shown(b, gameSayItButton));
	}

	@Test
	public void buildGameDataTakesAChatOfTheRoundInPlayAndAPartnerWithOnlyAGameCenterId() throws Exception {
		Hosted.fresh(null);
		JSONObject json = game("IN_PLAY", "{\"partner_guessed\": false}", "1 3 sun", "1 7 moon");
		// Round 2 has no completed round yet, so its chat joins the last separator instead of
		// opening a new one, which gives the order [1] a now.
		json.put("chat_messages", new JSONArray().put(chat(7, 1, "a", "10:00:00")).put(chat(3, 2, "now", "11:00:00")));
		// A partner with only a gamecenter_uid takes that uid as its id and GAMECENTER as its
		// network.
		json.put("other_user", new JSONObject("{\"id\": 7, \"display_name\": \"Pat Two\", \"gamecenter_uid\": \"gc-7\","
				+ " \"shows_photo_to_random\": true}"));
		GameData data = GameScreenTask.buildGameData(json);
		assertEquals("gc-7", data.getPartner().getId());
		assertEquals(SocialNetwork.GAMECENTER, data.getPartner().getSocialNetwork());
		StringBuilder order = new StringBuilder();
		for (ChatData c : data.getChatData()) {
			order.append(c.isSeperator() ? "[" + c.getRound() + "]" : c.getMessage()).append(' ');
		}
		assertEquals("[1] a now ", order.toString());
	}
}
