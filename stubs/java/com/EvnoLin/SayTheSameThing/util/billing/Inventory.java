// Plain stand-in for Google Play In-app Billing's Inventory (the sample helper the app names).
package com.EvnoLin.SayTheSameThing.util.billing;

import java.util.HashMap;
import java.util.Map;

/** The SKU details and owned purchases found by an inventory query. */
public class Inventory {

	final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
