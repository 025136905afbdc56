/*
 * Checks a successful Play purchase by replacing the store's mHelper field, through reflection,
 * with a helper whose purchase flow reports success. The swap happens after store() returns, so
 * the products were already listed through the default helper. Buying 10 bananas must raise both
 * the screen and server counts by ten and re-enable the button. Buying the ad-free SKU must set
 * show_ads to false, make the server report is_ad_free and leave the bananas unchanged, and a
 * reopened store then hides the ad-free section.
 */
package com.EvnoLin.SayTheSameThing.util.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.EvnoLin.SayTheSameThing.Hosted;
import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.StoreTest;
import com.EvnoLin.SayTheSameThing.activities.HomeScreenActivity;
import com.EvnoLin.SayTheSameThing.activities.StoreActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A paid Play purchase: the store's billing helper is swapped for this test's own paid one. */
@RunWith(RobolectricTestRunner.class)
public class PaidPurchaseTest {

	/** Answers every purchase flow with a paid Purchase for the SKU; the rest is the stand-in's. */
	static class PaidIabHelper extends IabHelper {
		/**
		 * The key is null; the base constructor shown does nothing with its arguments.
		 */
		PaidIabHelper(Activity activity) {
			super(activity, null);
		}

		@Override
		public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
			// The answer is posted to the main looper so that it arrives later, as the base
			// helper's answers do; a random order id and token make each purchase distinct. This
			// post bypasses the base class's dispose check.
			new Handler(Looper.getMainLooper()).post(() -> listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
					new Purchase(sku, "GPA." + UUID.randomUUID(), UUID.randomUUID().toString())));
		}
	}

	@Test
	public void paidBananasAreConsumedReportedAndCountedAndTheAdFreeSkuTurnsAdsOff() throws Exception {
		HomeScreenActivity home = StoreTest.home("store-paid");
		StoreActivity store = StoreTest.store(home, R.id.homeNewStoreButton);
		// getDeclaredField and setAccessible reach the store's own mHelper field, whatever its
		// access.
		Field helper = StoreActivity.class.getDeclaredField("mHelper");
		helper.setAccessible(true);
		helper.set(store, new PaidIabHelper(store));
		int before = StoreTest.serverBananas();
		StoreTest.buy(store, "10 bananas").performClick();
		Hosted.until(() -> StoreTest.text(store, R.id.bananaCount).equals(String.valueOf(before + 10)));
		assertEquals(before + 10, StoreTest.serverBananas());
		assertTrue(StoreTest.buy(store, "10 bananas").isEnabled());

		StoreTest.buy(store, "No more ads").performClick();
		Hosted.until(() -> !store.getSharedPreferences("store", 0).getBoolean("show_ads", true));
		// Posting the same Facebook uid to /users.json returns that user, whose is_ad_free flag
		// must turn true; the ad-free purchase adds no bananas.
		Hosted.until(() -> new JSONObject(Hosted.call("POST", "/users.json", "user[fb_uid]", "store-paid")).getBoolean("is_ad_free"));
		assertEquals(before + 10, StoreTest.serverBananas());

		store.findViewById(R.id.backButton).performClick();
		StoreActivity again = StoreTest.store(home, R.id.bananaButton);
		// Once ads are off, a newly opened store hides its ad-free section.
		assertEquals(View.GONE, again.findViewById(R.id.storeAdFreeLayout).getVisibility());
	}
}
