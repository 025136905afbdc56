// Plain stand-in for the AdColony SDK's com.jirbo.adcolony.AdColonyVideoAd (plays no video).
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class AdColonyVideoAd {

	private final String zoneId;

	public AdColonyVideoAd(String zoneId) {
		this.zoneId = zoneId;
	}

	/**
	 * Offers the video for virtual currency: on the main looper the listener hears that the video
	 * started and finished, then every V4VC listener gets a successful reward of 1 (the
	 * zone id stands in for the currency name).
	 */
	public void offerV4VC(final AdColonyVideoListener listener, boolean showPostPopup) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onAdColonyVideoStarted();
				listener.onAdColonyVideoFinished();
				for (AdColonyV4VCListener l : new ArrayList<AdColonyV4VCListener>(AdColony.v4vcListeners)) {
					l.onV4VCResult(true, zoneId, 1);
				}
			}
		});
	}
}
