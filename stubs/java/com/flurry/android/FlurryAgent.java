// Plain stand-in for the Flurry SDK's com.flurry.android.FlurryAgent (sends nothing).
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
