// Plain stand-in for Google Analytics' com.google.analytics.tracking.android.EasyTracker (sends nothing).
package com.google.analytics.tracking.android;

public class EasyTracker {

	private static final EasyTracker tracker = new EasyTracker();

	public static EasyTracker getTracker() {
		return tracker;
	}

	public void sendEvent(String category, String action, String label, Long value) {
	}
}
