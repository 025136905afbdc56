/*
 * Store tests driven through the UI, from login to the home screen to the store. Static helpers
 * here are also used by PaidPurchaseTest. home() logs in with a given Facebook id, and store()
 * opens the store from a home button. row() and buy() find a product by its visible name,
 * serverBananas() asks the server for the count directly, and answer() waits for a result dialog.
 * The tests compare the count on screen with the server's and check the buttons, dialogs and
 * preferences that each kind of product leads to.
 */
package com.EvnoLin.SayTheSameThing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.EvnoLin.SayTheSameThing.activities.HomeScreenActivity;
import com.EvnoLin.SayTheSameThing.activities.LogInActivity;
import com.EvnoLin.SayTheSameThing.activities.StoreActivity;
import com.EvnoLin.SayTheSameThing.tasks.GetStoreItemsTask;
import com.EvnoLin.SayTheSameThing.tasks.PostPurchaseTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store jobs: products and count, the unpaid Play purchase, the video banana and the internal products. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	/** The last home screen that home() started. */
	static ActivityController<HomeScreenActivity> homeController;

	/** Signs in with Facebook from the login screen and returns the home screen once its games are loaded. */
	public static HomeScreenActivity home(String fbId) throws Exception {
		// The id goes into the Facebook id and name of the account JSON, so each caller signs in
		// as its own user.
		Hosted.fresh("{\"facebook\": {\"id\": \"" + fbId + "\", \"name\": \"Me " + fbId + "\", \"first_name\": \"Me\","
				+ " \"last_name\": \"" + fbId + "\", \"friends\": []}}");
		LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
		login.findViewById(R.id.fbLogin).performClick();
		// The home screen is built from the intent that login started, so any extras it carries
		// are delivered.
		homeController = Robolectric.buildActivity(HomeScreenActivity.class, Hosted.next(login)).setup();
		HomeScreenActivity home = homeController.get();
		// The celebrity button turning visible is taken as the sign that the home screen has
		// loaded.
		Hosted.until(() -> home.findViewById(R.id.homeNewCelebrityButton).getVisibility() == View.VISIBLE);
		return home;
	}

	/** Taps a home screen button that opens the store and returns the store once its products show. */
	public static StoreActivity store(HomeScreenActivity home, int button) throws Exception {
		// The button must start StoreActivity; that same intent builds the store, so extras such
		// as scrollBottom reach it.
		home.findViewById(button).performClick();
		Intent intent = Hosted.next(home);
		assertEquals(StoreActivity.class.getName(), intent.getComponent().getClassName());
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
		// The scroll view turning visible is taken as the sign that the products have arrived.
		Hosted.until(() -> store.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
		return store;
	}

	public static View row(Activity store, String name) {
		// Searches the ad-free, bananas and internal sections in order and returns the first row
		// whose name matches; children with no name view are skipped, and a name found nowhere
		// fails the test.
		for (int id : new int[] {R.id.storeAdFreeLayout, R.id.storeGetBananasLayout, R.id.storeInternalLayout}) {
			ViewGroup section = store.findViewById(id);
			for (int i = 0; i < section.getChildCount(); i++) {
				TextView text = section.getChildAt(i).findViewById(R.id.name);
				if (text != null && text.getText().toString().equals(name)) return section.getChildAt(i);
			}
		}
		throw new AssertionError("no product " + name);
	}

	public static Button buy(Activity store, String name) {
		return row(store, name).findViewById(R.id.purchaseButton);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static int serverBananas() throws Exception {
		// Reads the count from GET /games.json with the current auth token, independent of what
		// the screen shows.
		return new JSONObject(Hosted.call("GET", "/games.json", "auth_token", GameConstants.getInstance().AUTH_TOKEN)).getInt("bananas");
	}

	static AlertDialog answer() throws Exception {
		// ProgressDialog extends AlertDialog, so it is excluded explicitly; the dialog must also
		// be showing, so that an answer already dismissed is never returned.
		Hosted.until(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void storeOpensFromHomeWithCountAndPricedProductsScrollsToTheEndAndCloses() throws Exception {
		HomeScreenActivity home = home("store-list");
		// Both the banana button and the new store button open the store; only the new store
		// button is checked for having no scrollBottom extra.
		home.findViewById(R.id.bananaButton).performClick();
		assertEquals(StoreActivity.class.getName(), Hosted.next(home).getComponent().getClassName());
		home.findViewById(R.id.homeNewStoreButton).performClick();
		assertFalse(Hosted.next(home).hasExtra("scrollBottom"));
		// The store opened from the celebrity button is the one expected to scroll to its end
		// below.
		StoreActivity store = store(home, R.id.homeNewCelebrityButton);

		assertEquals(String.valueOf(serverBananas()), text(store, R.id.bananaCount));
		// Play products show the billing helper's one price for every SKU queried; the free offers
		// show FREE!, and the internal celebrity game shows its banana price of 20.
		assertEquals("$0.99", buy(store, "No more ads").getText().toString());
		assertEquals("$0.99", buy(store, "10 bananas").getText().toString());
		// A product whose description is null has its description view hidden.
		assertEquals(View.GONE, row(store, "10 bananas").findViewById(R.id.description).getVisibility());
		assertEquals("FREE!", buy(store, "Free banana").getText().toString());
		assertEquals("20", buy(store, "Celebrity game").getText().toString());
		assertEquals("FREE!", buy(store, "Ad free version").getText().toString());
		assertEquals("Spend Bananas", text(store, R.id.storeInternalText));
		assertEquals(View.VISIBLE, store.findViewById(R.id.storeAdFreeLayout).getVisibility());
		assertEquals(View.GONE, store.findViewById(R.id.progressBar).getVisibility());
		ScrollView scroll = store.findViewById(R.id.scrollView);
		// Robolectric draws no frames, so the frame's step of the smooth scroll is run here.
		Hosted.until(() -> {
			// computeScroll advances the smooth scroll by one step; the wait ends once the view
			// has moved down and cannot scroll down any further.
			scroll.computeScroll();
			return scroll.getScrollY() > 0 && !scroll.canScrollVertically(1);
		});

		store.findViewById(R.id.backButton).performClick();
		assertTrue(store.isFinishing());
	}

	@Test
	public void playPurchaseStaysUnpaidAndTheButtonsComeBack() throws Exception {
		HomeScreenActivity home = home("store-unpaid");
		StoreActivity store = store(home, R.id.homeNewStoreButton);
		int before = serverBananas();
		buy(store, "10 bananas").performClick();
		// While a Play purchase runs, its own buy button and the item buttons of the other rows
		// are disabled.
		assertFalse(buy(store, "10 bananas").isEnabled());
		assertFalse(row(store, "30 bananas").findViewById(R.id.itemButton).isEnabled());
		// The default billing helper fails every purchase flow, so the buttons come back enabled.
		Hosted.until(() -> buy(store, "10 bananas").isEnabled() && row(store, "30 bananas").findViewById(R.id.itemButton).isEnabled());
		// The extra idle gives any late report time to arrive; neither the server count nor the
		// screen count may change.
		Hosted.idle(300);
		assertEquals(before, serverBananas());
		assertEquals(String.valueOf(before), text(store, R.id.bananaCount));
	}

	@Test
	public void videoOfferRewardsOneBananaOnScreenAndOnTheServerSoTheNextGamesListKeepsIt() throws Exception {
		HomeScreenActivity home = home("store-video");
		StoreActivity store = store(home, R.id.bananaButton);
		int before = serverBananas();
		buy(store, "Free banana").performClick();
		// The video offer adds one banana on screen, and the server count must match it.
		Hosted.until(() -> text(store, R.id.bananaCount).equals(String.valueOf(before + 1)));
		assertEquals(before + 1, serverBananas());

		store.findViewById(R.id.backButton).performClick();
		// Clearing the cached games and then pausing and resuming the home screen makes it load
		// the games again; the count it shows must still include the video banana.
		GameConstants.getInstance().setCurrentGames(null);
		homeController.pause().resume();
		Hosted.until(() -> GameConstants.getInstance().getCurrentGames() != null);
		Hosted.idle(100);
		assertEquals(String.valueOf(before + 1), text(home, R.id.bananaCount));
	}

	@Test
	public void internalProductsAnswerWithTheServersNoticeOrErrorAndTheAdFreeItemWithTheDownloadPrompt() throws Exception {
		// The server property is set to 25 only while home() signs in, then put back as it was, or
		// cleared if it was unset.
		String bananas = System.getProperty("stst.server.bananas");
		System.setProperty("stst.server.bananas", "25");
		HomeScreenActivity home;
		try {
			home = home("store-internal");
		} finally {
			if (bananas == null) System.clearProperty("stst.server.bananas");
			else System.setProperty("stst.server.bananas", bananas);
		}
		StoreActivity store = store(home, R.id.homeNewStoreButton);

		buy(store, "Celebrity game").performClick();
		AlertDialog notice = answer();
		assertEquals("Celebrity game unlocked!", message(notice));
		// Unlocking costs 20, so 25 - 20 leaves 5 on the server.
		assertEquals(5, serverBananas());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		row(store, "Celebrity game").findViewById(R.id.itemButton).performClick();
		AlertDialog error = answer();
		// With 5 bananas the second unlock fails, and the dialog uses the oops title.
		assertEquals("You need 20 bananas for Celebrity game!", message(error));
		assertEquals(store.getString(R.string.oops), shadowOf(error).getTitle().toString());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		buy(store, "Ad free version").performClick();
		AlertDialog prompt = answer();
		assertEquals(store.getString(R.string.download_discobees), message(prompt));
		assertEquals("Download now", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Accepting the download prompt marks the incentivized ad-free offer as in progress and
		// opens a market link.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Hosted.idle(100);
		assertTrue(store.getSharedPreferences("store", 0).getBoolean("incentivized_ad_free_in_progress", false));
		assertEquals("market://details?id=com.EvnoLin.DiscoBees", shadowOf(store).getNextStartedActivity().getDataString());

		// While that offer is in progress, a second tap shows the progress message instead of the
		// prompt.
		buy(store, "Ad free version").performClick();
		assertEquals(store.getString(R.string.download_discobees_progress), message(answer()));
	}

	@Test
	public void storeItemsParseIntoSectionsWithNullSkuAndDescription() throws Exception {
		Hosted.fresh(null);
		List<ProductList[]> got = new ArrayList<ProductList[]>();
		// The task is run on its own; its listener collects the ProductList array once loading
		// completes.
		GetStoreItemsTask task = new GetStoreItemsTask();
		task.setOnCompleteListener(got::add);
		task.execute();
		Hosted.until(() -> !got.isEmpty());
		ProductList[] lists = got.get(0);
		// There are three sections: index 1 is "Get Bananas", with the video offer (no SKU) first
		// and the 10-banana product second; index 2 starts with the internal celebrity game priced
		// at 20 bananas.
		assertEquals(3, lists.length);
		assertEquals("Get Bananas", lists[1].getName());
		Product video = lists[1].get(0), ten = lists[1].get(1), celebrity = lists[2].get(0);
		assertNull(video.getSKU());
		assertTrue(video.isV4vc());
		assertEquals("com.evnolin.saythesamething.bananas10", ten.getSKU());
		assertNull(ten.getDescription());
		assertEquals(R.drawable.store_product_icon_2, ten.getIcon());
		assertTrue(celebrity.isInternal());
		assertEquals(20, celebrity.getBananaPrice());
	}

	@Test
	public void purchaseReportOnANon200AnswerKeepsTheCount() throws Exception {
		Hosted.fresh(null);
		// A server user is created through POST /users.json with its own Facebook uid, and its
		// token becomes the app's AUTH_TOKEN.
		GameConstants.getInstance().AUTH_TOKEN = new JSONObject(Hosted.call("POST", "/users.json", "user[fb_uid]", "store-report"))
				.getString("authentication_token");
		GameConstants.getInstance().setBananaCount(7);
		List<Integer> got = new ArrayList<Integer>();
		// An unknown SKU gives a non-200 answer; the listener then receives null and the preset
		// count of 7 stays unchanged.
		PostPurchaseTask task = new PostPurchaseTask("com.evnolin.saythesamething.unknown", "GPA.store-report");
		task.setOnCompleteListener(got::add);
		task.execute();
		Hosted.until(() -> !got.isEmpty());
		assertNull(got.get(0));
		assertEquals(7, GameConstants.getInstance().getBananaCount());
	}
}
