// Plain stand-in for the Flurry SDK's com.flurry.android.FlurryAds (loads and shows nothing; the listener hears nothing).
package com.flurry.android;

import android.content.Context;
import android.view.ViewGroup;

public class FlurryAds {

	public static void setAdListener(FlurryAdListener listener) {
	}

	public static void fetchAd(Context context, String adSpace, ViewGroup container, FlurryAdSize size) {
	}

	public static void displayAd(Context context, String adSpace, ViewGroup container) {
	}
}
