// Plain stand-in for the RevMob SDK's com.revmob.RevMob (shows nothing).
package com.revmob;

import android.app.Activity;

public class RevMob {

	private static RevMob session;

	public static RevMob start(Activity activity, String appId) {
		session = new RevMob();
		return session;
	}

	/** The started session, or null before start. */
	public static RevMob session() {
		return session;
	}

	public void showFullscreen(Activity activity) {
	}
}
