// Plain stand-in for Google Play In-app Billing's SkuDetails (the sample helper the app names).
package com.EvnoLin.SayTheSameThing.util.billing;

/** A product's store listing; the stand-in knows no real prices. */
public class SkuDetails {

	private final String mSku;
	private final String mPrice;

	SkuDetails(String sku, String price) {
		mSku = sku;
		mPrice = price;
	}

	public String getPrice() {
		return mPrice;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + mSku + " " + mPrice;
	}
}
