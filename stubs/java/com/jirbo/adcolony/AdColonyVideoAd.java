// Plain stand-in for the AdColony SDK's com.jirbo.adcolony.AdColonyVideoAd (plays no video).
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class AdColonyVideoAd {

	/** What one watched video earns, both on the game server and in the app's listeners. */
	private static final int REWARD = 1;

	private final String zoneId;

	public AdColonyVideoAd(String zoneId) {
		this.zoneId = zoneId;
	}

	/**
	 * Offers the video for virtual currency. As the ad service does for a watched video, the game
	 * server at the stst.server.url setting is first told to credit this device's user with the
	 * reward; then, on the main looper, the listener hears that the video started and finished,
	 * and every V4VC listener gets the same successful reward (the zone id stands in for the
	 * currency name).
	 */
	public void offerV4VC(final AdColonyVideoListener listener, boolean showPostPopup) {
		new Thread(new Runnable() {
			public void run() {
				rewardCallback(REWARD);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						listener.onAdColonyVideoStarted();
						listener.onAdColonyVideoFinished();
						for (AdColonyV4VCListener l : new ArrayList<AdColonyV4VCListener>(AdColony.v4vcListeners)) {
							l.onV4VCResult(true, zoneId, REWARD);
						}
					}
				});
			}
		}).start();
	}

	/** Sends the reward callback; like a lost callback, one that fails credits nothing. */
	private static void rewardCallback(int amount) {
		try {
			URL url = new URL(System.getProperty("stst.server.url", "https://app.game-server.example") + "/adcolony_rewards.json?uid="
					+ URLEncoder.encode(String.valueOf(AdColony.getDeviceID()), "UTF-8") + "&amount=" + amount);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.getResponseCode();
			connection.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
