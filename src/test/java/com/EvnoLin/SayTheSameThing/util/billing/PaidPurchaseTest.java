package com.EvnoLin.SayTheSameThing.util.billing;

import android.view.View;

import com.EvnoLin.SayTheSameThing.Hosted;
import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.StoreTest;
import com.EvnoLin.SayTheSameThing.activities.HomeScreenActivity;
import com.EvnoLin.SayTheSameThing.activities.StoreActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A paid Play purchase: only this test, in the billing stand-in's package, sets the stand-in to paid. */
@RunWith(RobolectricTestRunner.class)
public class PaidPurchaseTest {

	@After
	public void unpaid() {
		IabHelper.paidForTests = false;
	}

	@Test
	public void paidBananasAreConsumedReportedAndCountedAndTheAdFreeSkuTurnsAdsOff() throws Exception {
		IabHelper.paidForTests = true;
		HomeScreenActivity home = StoreTest.home("store-paid");
		StoreActivity store = StoreTest.store(home, R.id.homeNewStoreButton);
		int before = StoreTest.serverBananas();
		StoreTest.buy(store, "10 bananas").performClick();
		Hosted.until(() -> StoreTest.text(store, R.id.bananaCount).equals(String.valueOf(before + 10)));
		assertEquals(before + 10, StoreTest.serverBananas());
		assertTrue(StoreTest.buy(store, "10 bananas").isEnabled());

		StoreTest.buy(store, "No more ads").performClick();
		Hosted.until(() -> !store.getSharedPreferences("store", 0).getBoolean("show_ads", true));
		Hosted.until(() -> new JSONObject(Hosted.call("POST", "/users.json", "user[fb_uid]", "store-paid")).getBoolean("is_ad_free"));
		assertEquals(before + 10, StoreTest.serverBananas());

		store.findViewById(R.id.backButton).performClick();
		StoreActivity again = StoreTest.store(home, R.id.bananaButton);
		assertEquals(View.GONE, again.findViewById(R.id.storeAdFreeLayout).getVisibility());
	}
}
