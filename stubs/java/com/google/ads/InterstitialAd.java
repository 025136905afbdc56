// Plain stand-in for the AdMob SDK's com.google.ads.InterstitialAd (loads and shows nothing; the listener hears nothing).
package com.google.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {

	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public void setAdListener(AdListener listener) {
	}

	public void show() {
	}
}
