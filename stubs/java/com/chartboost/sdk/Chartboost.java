// Plain stand-in for the Chartboost SDK's com.chartboost.sdk.Chartboost (loads and shows nothing).
package com.chartboost.sdk;

import android.app.Activity;

public class Chartboost {

	private static final Chartboost instance = new Chartboost();

	public static Chartboost sharedChartboost() {
		return instance;
	}

	public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
	}

	public void startSession() {
	}

	public void onStart(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	/** No interstitial is ever shown, so Back is never consumed. */
	public boolean onBackPressed() {
		return false;
	}

	public void showInterstitial() {
	}
}
