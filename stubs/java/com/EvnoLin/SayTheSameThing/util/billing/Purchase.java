// Plain stand-in for Google Play In-app Billing's Purchase (the sample helper the app names).
package com.EvnoLin.SayTheSameThing.util.billing;

/** A paid order. The stand-in's IabHelper never makes one. */
public class Purchase {

	private final String mSku;
	private final String mOrderId;
	private final String mToken;

	Purchase(String sku, String orderId, String token) {
		mSku = sku;
		mOrderId = orderId;
		mToken = token;
	}

	public String getSku() {
		return mSku;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getToken() {
		return mToken;
	}
}
