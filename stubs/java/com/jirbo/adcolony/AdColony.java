// Plain stand-in for the AdColony SDK's com.jirbo.adcolony.AdColony (shows no video, contacts no server).
package com.jirbo.adcolony;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AdColony {

	static final List<AdColonyV4VCListener> v4vcListeners = new ArrayList<AdColonyV4VCListener>();
	private static String deviceId;

	/**
	 * Reads (or makes once per install) the device id kept in the "adcolony" preferences. Each
	 * configure starts a new session: V4VC listeners added before it are dropped.
	 */
	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
		SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("adcolony", Activity.MODE_PRIVATE);
		deviceId = prefs.getString("device_id", null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			prefs.edit().putString("device_id", deviceId).commit();
		}
		v4vcListeners.clear();
	}

	/** The per-install id, or null before configure. */
	public static String getDeviceID() {
		return deviceId;
	}

	public static void addV4VCListener(AdColonyV4VCListener listener) {
		v4vcListeners.add(listener);
	}

	public static void pause() {
	}

	public static void resume(Activity activity) {
	}
}
