/*
 * Drives the friends screens end to end under Robolectric. Each test seeds an account through
 * Hosted.fresh with JSON built by fb or gp, signs in through home, opens FriendsActivity through
 * friends, and waits for the list with loaded. It then reads rows through row and text, or calls
 * the game server directly through Hosted.call to check what the app stored. Each started screen
 * is followed with Hosted.next, so one activity's intent builds the next. GameConstants holds the
 * signed-in user's token and id, which the direct server calls reuse.
 */
package com.EvnoLin.SayTheSameThing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.EvnoLin.SayTheSameThing.activities.FriendsActivity;
import com.EvnoLin.SayTheSameThing.activities.GameScreenActivity;
import com.EvnoLin.SayTheSameThing.activities.HomeScreenActivity;
import com.EvnoLin.SayTheSameThing.activities.LogInActivity;
import com.EvnoLin.SayTheSameThing.activities.ParseDeepLinkActivity;
import com.EvnoLin.SayTheSameThing.activities.ParseEmailInviteActivity;
import com.EvnoLin.SayTheSameThing.activities.SplashActivity;
import com.EvnoLin.SayTheSameThing.adapters.FriendListAdapter;
import com.google.android.gms.plus.PlusShare;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The friends jobs: the friends lists, a game with a friend, invites, deep links and email invites. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	/**
	 * Builds a Facebook account whose name is "Me " plus the id and whose last name is the id.
	 * Friends are raw JSON objects joined by commas, so passing no friends gives an empty friends
	 * array.
	 */
	static String fb(String id, String... friends) {
		return "{\"facebook\": {\"id\": \"" + id + "\", \"name\": \"Me " + id + "\", \"first_name\": \"Me\", \"last_name\": \""
				+ id + "\", \"friends\": [" + String.join(",", friends) + "]}}";
	}

	static String friend(String id, String name, boolean installed) {
		// A friend carries installed true only when that flag is set. For example, friend("a",
		// "Al", false) gives {"id": "a", "name": "Al"}, with no installed key at all.
		return "{\"id\": \"" + id + "\", \"name\": \"" + name + "\"" + (installed ? ", \"installed\": true}" : "}");
	}

	/**
	 * Works like fb for a Google+ account: people take the place of friends, and both the account
	 * and each person get an image_url from image().
	 */
	static String gp(String id, String... people) {
		return "{\"gplus\": {\"id\": \"" + id + "\", \"name\": \"Me " + id + "\", \"given_name\": \"Me\", \"family_name\": \"" + id
				+ "\", \"image_url\": \"" + image() + "\", \"people\": [" + String.join(",", people) + "]}}";
	}

	static String person(String id, String name) {
		return "{\"id\": \"" + id + "\", \"name\": \"" + name + "\", \"image_url\": \"" + image() + "\"}";
	}

	/** A picture address on the stand-in server, which answers it with an error. */
	static String image() {
		return Hosted.server().getUrl() + "/picture?sz=50";
	}

	/**
	 * Registers an invite from the user who holds this token. The field names the network uid the
	 * invite is stored under, invited_fb_uid or invited_gplus_uid, and the tests use it to check
	 * that an invite counts only on the matching network.
	 */
	static void invite(String token, String field, String uid) throws Exception {
		Hosted.call("POST", "/games.json", "auth_token", token, "partner_type", "invite", field, uid);
	}

	static void awaitDialog(String message) throws Exception {
		// Goes through dialogMessage, so it matches only a dialog that is still showing.
		Hosted.until(() -> message.equals(dialogMessage()));
	}

	static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	static String resolve(Intent intent) {
		// Asks the package manager which activity the manifest's intent filters pick for an intent
		// that names no component.
		return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}

	/** Checks the intent opens the game screen on a game in play between the user and the partner; returns its id. */
	static String assertGameWith(Intent game, String partnerId) throws Exception {
		assertEquals(GameScreenActivity.class.getName(), game.getComponent().getClassName());
		// Fetches the game with the signed-in user's token, so other_user is the partner as seen
		// from this user's side.
		JSONObject json = new JSONObject(Hosted.call("GET", "/games/" + game.getStringExtra("GID") + ".json", "auth_token",
				GameConstants.getInstance().AUTH_TOKEN));
		assertEquals(partnerId, json.getJSONObject("other_user").getString("id"));
		assertEquals("IN_PLAY", json.getString("status"));
		return game.getStringExtra("GID");
	}

	/** Signs in with the given login button and returns the home screen once the game server knows the user. */
	static HomeScreenActivity home(int loginButton) throws Exception {
		LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
		login.findViewById(loginButton).performClick();
		// Builds the home screen from the intent the login screen started, so sign-in follows the
		// same hand-off the app uses.
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, Hosted.next(login)).setup().get();
		// AUTH_TOKEN being set shows that sign-in reached the server, and the tests reuse it for
		// their direct calls.
		Hosted.until(() -> GameConstants.getInstance().AUTH_TOKEN != null);
		Hosted.idle(200);
		return home;
	}

	static FriendsActivity friends(HomeScreenActivity home) throws Exception {
		home.findViewById(R.id.homeNewFriendButton).performClick();
		Intent intent = Hosted.next(home);
		assertEquals(FriendsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(FriendsActivity.class, intent).setup().get();
	}

	static FriendListAdapter shown(Activity friends) {
		ListView list = friends.findViewById(R.id.friendsList);
		// The list has a header view, so ListView wraps the adapter in a HeaderViewListAdapter and
		// the FriendListAdapter has to be unwrapped. Before the activity sets an adapter this
		// returns null, which loaded relies on.
		return list.getAdapter() == null ? null : (FriendListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static FriendListAdapter loaded(Activity friends) throws Exception {
		// Waits both for the adapter and for the progress bar to be GONE, so anything read
		// afterwards comes from the finished list.
		Hosted.until(() -> shown(friends) != null && friends.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return shown(friends);
	}

	static List<String> names(FriendListAdapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getItem(i).getName());
		return names;
	}

	static View row(Activity friends, String name) {
		FriendListAdapter adapter = shown(friends);
		for (int i = 0; i < adapter.getCount(); i++) {
			// Builds a fresh row with a null convertView, so the check reads what the adapter
			// renders for the current data rather than a row already on screen. Throws if no
			// friend has that exact name.
			if (adapter.getItem(i).getName().equals(name)) return adapter.getView(i, null, (ListView) friends.findViewById(R.id.friendsList));
		}
		throw new AssertionError("no row " + name);
	}

	static String text(View row, int id) {
		TextView view = row.findViewById(id);
		// Text that is hidden or gone counts as null, so one assertion checks both the wording and
		// that the view is showing.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert dialog has been made or the latest one is no longer showing.
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void facebookFriendsListShowsSortedListsWithInvitesAndToggles() throws Exception {
		// Sets up three friends in different states: one installed, one invited under the Facebook
		// uid, and one invited only under the Google+ field.
		Hosted.fresh(fb("fb1", friend("fb1-z", "zoe Plays", true), friend("fb1-b", "Bea Invited", false),
				friend("fb1-a", "al New", false)));
		HomeScreenActivity home = home(R.id.fbLogin);
		invite(GameConstants.getInstance().AUTH_TOKEN, "invited_fb_uid", "fb1-b");
		invite(GameConstants.getInstance().AUTH_TOKEN, "invited_gplus_uid", "fb1-a");
		FriendsActivity friends = friends(home);
		FriendListAdapter all = loaded(friends);
		// Sorting ignores case; in plain string order Bea would come before al, because uppercase
		// letters sort first.
		assertEquals(List.of("al New", "Bea Invited", "zoe Plays"), names(all));
		View al = row(friends, "al New"), bea = row(friends, "Bea Invited"), zoe = row(friends, "zoe Plays");
		assertEquals("al New", text(al, R.id.friendsItemNameTextFull));
		// al's invite went in under invited_gplus_uid, so on this Facebook list he is still
		// offered the invite button.
		assertEquals(View.VISIBLE, al.findViewById(R.id.friendsItemInviteButton).getVisibility());
		assertEquals("Invited!", text(bea, R.id.friendsItemInvitedText));
		assertEquals("zoe Plays", text(zoe, R.id.friendsItemNameTextHalf));
		// An installed friend takes the half-width name with the play-again text beside it, while
		// a friend not yet invited shows the full-width name.
		assertEquals("Play again!", text(zoe, R.id.friendsItemLastTextHalf));

		ToggleButton allToggle = friends.findViewById(R.id.friendLeftButton), playing = friends.findViewById(R.id.friendRightButton);
		assertTrue(allToggle.isChecked());
		// The two toggles work as a pair: choosing playing unchecks all and filters the list to
		// installed friends, and choosing all again brings back all three.
		playing.performClick();
		assertEquals(List.of("zoe Plays"), names(shown(friends)));
		assertFalse(allToggle.isChecked());
		allToggle.performClick();
		assertEquals(3, shown(friends).getCount());
	}

	@Test
	public void failedFetchOffersTryAgainAndPlayingWithNobodyPlayingIsRefused() throws Exception {
		String account = fb("fb2", friend("fb2-a", "Al New", false));
		Hosted.fresh(account);
		HomeScreenActivity home = home(R.id.fbLogin);
		// The account file named by the stst.account property is overwritten with an empty object
		// so that the next friends fetch fails. Writing the account back before tapping the
		// positive button lets the retry load Al.
		Path file = Paths.get(System.getProperty("stst.account"));
		Files.write(file, "{}".getBytes());
		FriendsActivity friends = friends(home);
		awaitDialog("Had trouble getting friends! Try again?");
		Files.write(file, account.getBytes());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(List.of("Al New"), names(loaded(friends)));

		ToggleButton allToggle = friends.findViewById(R.id.friendLeftButton), playing = friends.findViewById(R.id.friendRightButton);
		// No friend here is installed, so asking for the playing list is refused with a dialog,
		// and both the toggles and the one-row list stay as they were.
		playing.performClick();
		Hosted.idle(100);
		assertEquals("None of your friends are playing! Invite some so you can play with them!", dialogMessage());
		assertTrue(allToggle.isChecked() && !playing.isChecked());
		assertEquals(1, shown(friends).getCount());
	}

	@Test
	public void recreatingTheFriendsScreenKeepsOneList() throws Exception {
		Hosted.fresh(fb("fb9", friend("fb9-a", "Al New", false)));
		HomeScreenActivity home = home(R.id.fbLogin);
		home.findViewById(R.id.homeNewFriendButton).performClick();
		ActivityController<FriendsActivity> controller = Robolectric.buildActivity(FriendsActivity.class, Hosted.next(home)).setup();
		loaded(controller.get());
		// After recreate the content view must hold a single child, so the new activity does not
		// add a second friends layout.
		controller.recreate();
		assertEquals(1, ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildCount());
	}

	@Test
	public void noFacebookFriendsTellsSoAndReturnsHome() throws Exception {
		Hosted.fresh(fb("fb3"));
		FriendsActivity friends = friends(home(R.id.fbLogin));
		awaitDialog("Could not find any Facebook friends! Add some friends on Facebook so you can play them!");
		// The negative button of the no-friends dialog leaves the screen and starts the home
		// screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(HomeScreenActivity.class.getName(), Hosted.next(friends).getComponent().getClassName());
	}

	@Test
	public void googlePlusFriendsShowOneListOfPlayersAndInvitesWithShares() throws Exception {
		Hosted.fresh(gp("gp4", person("gp4-a", "Amy Plays"), person("gp4-b", "Ben New"), person("gp4-c", "Cy Invited"),
				person("gp4-d", "Di Fb")));
		// Registering gp4-a on the server by Google+ uid is what makes Amy a player, since
		// person() gives Google+ people no installed flag.
		Hosted.call("POST", "/users.json", "user[gplus_uid]", "gp4-a");
		HomeScreenActivity home = home(R.id.gplus_signin_button);
		invite(GameConstants.getInstance().AUTH_TOKEN, "invited_gplus_uid", "gp4-c");
		// Di's invite is stored under the Facebook field, so on this Google+ list she still shows
		// the invite button.
		invite(GameConstants.getInstance().AUTH_TOKEN, "invited_fb_uid", "gp4-d");
		FriendsActivity friends = friends(home);
		assertEquals(List.of("Amy Plays", "Ben New", "Cy Invited", "Di Fb"), names(loaded(friends)));
		assertEquals("GOOGLE+ FRIENDS", ((TextView) friends.findViewById(R.id.friendsItemHeaderText)).getText().toString());
		// A Google+ account shows a single list, so both toggles are GONE.
		assertEquals(View.GONE, friends.findViewById(R.id.friendLeftButton).getVisibility());
		assertEquals(View.GONE, friends.findViewById(R.id.friendRightButton).getVisibility());
		assertEquals("Play again!", text(row(friends, "Amy Plays"), R.id.friendsItemLastTextHalf));
		assertEquals("Invited!", text(row(friends, "Cy Invited"), R.id.friendsItemInvitedText));
		assertEquals(View.VISIBLE, row(friends, "Di Fb").findViewById(R.id.friendsItemInviteButton).getVisibility());

		friends.findViewById(R.id.invite_friends).performClick();
		Intent share = shadowOf(friends).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share carries a deep link of partner/ plus the user's server id, the same form the
		// deep-link tests give to ParseDeepLinkActivity.
		assertEquals("partner/" + GameConstants.getInstance().USER_ID, share.getStringExtra(PlusShare.EXTRA_CALL_TO_ACTION_DEEP_LINK_ID));
		row(friends, "Ben New").findViewById(R.id.friendsItemInviteButton).performClick();
		// Inviting from a single row sends a share addressed only to that person's Google+ id.
		assertEquals(List.of("gp4-b"), shadowOf(friends).getNextStartedActivity().getStringArrayListExtra(PlusShare.EXTRA_RECIPIENT_IDS));
	}

	@Test
	public void tappingAFriendWhoPlaysOpensTheNewGameOrTellsTheFailure() throws Exception {
		Hosted.fresh(fb("fb5", friend("fb5-a", "Ann Plays", true), friend("fb5-x", "Xena Gone", true)));
		// Both friends are marked installed, but only fb5-a is registered on the server, and
		// starting a game with Xena is expected to end in the error dialog.
		String ann = new JSONObject(Hosted.call("POST", "/users.json", "user[fb_uid]", "fb5-a")).getString("authentication_token");
		HomeScreenActivity home = home(R.id.fbLogin);
		home.findViewById(R.id.homeNewFriendButton).performClick();
		ActivityController<FriendsActivity> controller = Robolectric.buildActivity(FriendsActivity.class, Hosted.next(home)).setup();
		FriendsActivity friends = controller.get();
		loaded(friends);
		row(friends, "Xena Gone").findViewById(R.id.friendsItemButton).performClick();
		Dialog creating = ShadowDialog.getLatestDialog();
		awaitDialog("There was an error starting a game with Xena Gone! Sorry!");
		// The dialog shown while the game was being created must be dismissed once the error
		// dialog appears.
		assertTrue(shadowOf(creating).hasBeenDismissed());
		// The user leaves the screen while the game is being created.
		synchronized (Hosted.server()) {
			row(friends, "Ann Plays").findViewById(R.id.friendsItemButton).performClick();
			controller.pause().stop();
		}
		Intent game = Hosted.next(friends);
		assertEquals(GameScreenActivity.class.getName(), game.getComponent().getClassName());
		JSONObject seen = new JSONObject(Hosted.call("GET", "/games/" + game.getStringExtra("GID") + ".json", "auth_token", ann));
		// Read with Ann's token, the game's other user is this account, fb5, which shows the game
		// joins the right pair.
		assertEquals("fb5", seen.getJSONObject("other_user").getString("fb_uid"));
		assertTrue(friends.isFinishing());
	}

	@Test
	public void invitingAFacebookFriendRegistersOnceCancelsQuietlyAndReportsARefusal() throws Exception {
		Hosted.fresh(fb("fb6", friend("fb6-a", "Al New", false), friend("fb6-b", "Bo New", false), friend("fb6-c", "Cal New", false)));
		HomeScreenActivity home = home(R.id.fbLogin);
		String token = GameConstants.getInstance().AUTH_TOKEN;
		FriendsActivity friends = friends(home);
		loaded(friends);
		row(friends, "Al New").findViewById(R.id.friendsItemInviteButton).performClick();
		AlertDialog feed = ShadowAlertDialog.getLatestAlertDialog();
		// Inviting a Facebook friend first shows a Facebook feed dialog, and only its positive
		// button registers the invite.
		assertEquals("Facebook feed", shadowOf(feed).getTitle().toString());
		feed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitDialog("Friend invited! Game will start when your friend signs in to Say the Same Thing!");
		AlertDialog invited = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Invited!", text(row(friends, "Al New"), R.id.friendsItemInvitedText));
		row(friends, "Al New").findViewById(R.id.friendsItemButton).performClick();
		// Tapping an invited friend's row opens no new dialog, so the latest dialog is still the
		// invite confirmation.
		assertSame(invited, ShadowAlertDialog.getLatestAlertDialog());

		row(friends, "Bo New").findViewById(R.id.friendsItemInviteButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Cancelling the feed dialog shows no error and leaves Bo's invite button available.
		Hosted.idle(300);
		assertEquals(View.VISIBLE, row(friends, "Bo New").findViewById(R.id.friendsItemInviteButton).getVisibility());

		// Cal is invited on the server beforehand, so the app's own invite for him is refused and
		// reported.
		invite(token, "invited_fb_uid", "fb6-c");
		row(friends, "Cal New").findViewById(R.id.friendsItemInviteButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitDialog("Error inviting friend!");
		// The server holds exactly Al's and Cal's invites: Al was registered once, Bo's cancel
		// added nothing, and the refused attempt added no second entry for Cal.
		assertEquals("[{\"invited_game\":{\"invited_fb_uid\":\"fb6-a\",\"invited_gplus_uid\":null}},"
				+ "{\"invited_game\":{\"invited_fb_uid\":\"fb6-c\",\"invited_gplus_uid\":null}}]",
				Hosted.call("GET", "/invited_games.json", "auth_token", token));
	}

	@Test
	public void invitingTheLastFriendShowsTheShownRowAsInvited() throws Exception {
		Hosted.fresh(fb("fb9", friend("fb9-a", "Al New", false), friend("fb9-b", "Bo New", false)));
		FriendsActivity friends = friends(home(R.id.fbLogin));
		loaded(friends);
		ListView list = friends.findViewById(R.id.friendsList);
		Hosted.idle(100);
		// Child 0 is the list header, so child 2 is Bo, the last friend. This test reads that
		// on-screen child rather than a fresh row, so the visible row itself must refresh after
		// the invite.
		list.getChildAt(2).findViewById(R.id.friendsItemInviteButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitDialog("Friend invited! Game will start when your friend signs in to Say the Same Thing!");
		Hosted.idle(100);
		assertEquals("Invited!", text(list.getChildAt(2), R.id.friendsItemInvitedText));
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.friendsItemInviteButton).getVisibility());
	}

	@Test
	public void deepLinkStartsAGameWithThePartnerAtOnceOrAfterLogin() throws Exception {
		Hosted.fresh(fb("fb7"));
		settings().edit().putBoolean("shown_intro_howtoplay", true).putLong("times_loaded", 1).commit();
		String partner = new JSONObject(Hosted.call("POST", "/users.json", "user[fb_uid]", "fb7-p")).getString("id");
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.game.example/?deep_link_id=partner/" + partner));
		// The manifest routes the web link to ParseDeepLinkActivity, which keeps the partner id in
		// GameConstants and hands over to the splash screen.
		assertEquals(ParseDeepLinkActivity.class.getName(), resolve(link));

		Intent splash = Hosted.next(Robolectric.buildActivity(ParseDeepLinkActivity.class, link).setup().get());
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		assertEquals(partner, GameConstants.getInstance().getDeepLinkPartnerId());
		Intent login = Hosted.next(Robolectric.buildActivity(SplashActivity.class, splash).setup().get());
		LogInActivity loginScreen = Robolectric.buildActivity(LogInActivity.class, login).setup().get();
		loginScreen.findViewById(R.id.fbLogin).performClick();
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, Hosted.next(loginScreen)).setup().get();
		// While signed out, the link is held through splash and login, and the home screen then
		// starts a game with the partner.
		String first = assertGameWith(Hosted.next(home), partner);

		// While signed in, the same link starts a second, distinct game straight away and leaves
		// no dialog showing.
		String second = assertGameWith(Hosted.next(Robolectric.buildActivity(ParseDeepLinkActivity.class, link).setup().get()), partner);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNotEquals(first, second);
		Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.game.example"));
		// A link without a deep_link_id only opens the splash screen.
		assertEquals(SplashActivity.class.getName(),
				Hosted.next(Robolectric.buildActivity(ParseDeepLinkActivity.class, other).setup().get()).getComponent().getClassName());
	}

	@Test
	public void emailInviteCodesStartAGameWithTheInviterOnTheNextGamesList() throws Exception {
		Hosted.fresh(fb("fb8"));
		JSONObject ivy = new JSONObject(Hosted.call("POST", "/users.json", "user[fb_uid]", "fb8-ivy", "user[name]", "Ivy Inviter"));
		// The invite code is the inviter's server id, passed in the invite_codes query parameter
		// of an stst link.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("stst://invite?invite_codes=" + ivy.getInt("id")));
		assertEquals(ParseEmailInviteActivity.class.getName(), resolve(link));
		Activity invite = Robolectric.buildActivity(ParseEmailInviteActivity.class, link).setup().get();
		assertEquals(SplashActivity.class.getName(), shadowOf(invite).getNextStartedActivity().getComponent().getClassName());
		// The code is kept in settings until the user signs in.
		assertEquals(ivy.getString("id"), settings().getString("invite_codes", null));

		HomeScreenActivity home = home(R.id.fbLogin);
		ViewGroup yourTurn = home.findViewById(R.id.homeYourTurnLayout);
		Hosted.until(() -> yourTurn.findViewById(R.id.homeItemNameText) != null);
		assertEquals("Ivy Inviter", text(yourTurn, R.id.homeItemNameText));
		// Once the game with Ivy appears under your turn, the stored code is removed.
		assertFalse(settings().contains("invite_codes"));
		home.loadGames();
		Hosted.idle(500);
		// After the games are loaded again, Ivy still has one game, so the code starts only one
		// game.
		assertEquals(1, new JSONObject(Hosted.call("GET", "/games.json", "auth_token", ivy.getString("authentication_token")))
				.getInt("say_games_count"));
	}

	@Test
	public void namesAndSortingFollowTheSharedLists() {
		// Works on FacebookHandler's static lists directly; with no friend list, getNames returns
		// null.
		FacebookHandler.FRIEND_LIST = null;
		assertNull(FacebookHandler.getNames(FacebookHandler.ALL_TYPE));
		FriendData bo = new FriendData("bo", "1"), al = new FriendData("Al", "2"), cy = new FriendData("CY", "3");
		FacebookHandler.FRIEND_LIST = new ArrayList<FriendData>(List.of(cy, bo, al));
		FacebookHandler.PLAYING_LIST = new ArrayList<FriendData>(List.of(cy, al));
		FacebookHandler.sortFriendsLists();
		// Names sort without regard to case, Al before bo before CY, and the playing list is
		// sorted the same way. An unknown type such as 7 gives an empty list.
		assertEquals(List.of("Al", "bo", "CY"), FacebookHandler.getNames(FacebookHandler.ALL_TYPE));
		assertEquals(List.of("Al", "CY"), FacebookHandler.getNames(FacebookHandler.PLAYING_TYPE));
		assertEquals(List.of(), FacebookHandler.getNames(7));
	}

	@Test
	public void deepLinkIdsOtherThanPartnerWithAnIdKeepNothing() throws Exception {
		Hosted.fresh(null);
		// None of these ids keeps a partner: a missing id, an empty id after partner/, a prefix in
		// a different case, and partner/ not at the start.
		for (String id : new String[] {null, "partner/", "Partner/5", "my/partner/5"}) {
			Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.game.example")).putExtra("deep_link_id", id);
			Activity deep = Robolectric.buildActivity(ParseDeepLinkActivity.class, link).setup().get();
			assertEquals(SplashActivity.class.getName(), Hosted.next(deep).getComponent().getClassName());
			assertNull(GameConstants.getInstance().getDeepLinkPartnerId());
		}
	}

	@Test
	public void inviteCodesJoinWithCommasAndEmptyLinksAddNone() throws Exception {
		Hosted.fresh(null);
		// Codes from successive links are joined with commas in the order they arrive. A link with
		// no parameter or with an empty value adds nothing, so 7 and then 9 give 7,9.
		for (String uri : new String[] {"stst://invite?invite_codes=7", "stst://invite", "stst://invite?invite_codes=", "stst://invite?invite_codes=9"}) {
			Robolectric.buildActivity(ParseEmailInviteActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
		}
		assertEquals("7,9", settings().getString("invite_codes", null));
	}
}
