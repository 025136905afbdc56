package com.EvnoLin.SayTheSameThing;

import android.content.Context;
import android.content.SharedPreferences;

import com.EvnoLin.SayTheSameThing.util.LogUtil;
import com.google.android.gcm.GCMRegistrar;

public class GCMHandler {

	/**
	 * Checks for device and permissions.
	 * 
	 * @param a_context activity/context from which the handler is called.
	 */
	public static void register(Context a_context) {
		// checkDevice and checkManifest throw when the device or manifest lacks GCM support. Any
		// exception is logged and registration is skipped.
		try {
			// calls the permissions needed and then checks to see if there is
			// an id registered with the device already
			GCMRegistrar.checkDevice(a_context);
			GCMRegistrar.checkManifest(a_context);

			String regId = GCMRegistrar.getRegistrationId(a_context);
			// An empty id means not yet registered. The new id arrives later in
			// GCMIntentService.onRegistered.
			if (regId.equals("")) {
				GCMRegistrar.register(a_context, AppSettings.GCM_SENDER_ID);
				LogUtil.log("GCM registering");
			} else {
				LogUtil.log("Already registered: " + regId);
			}
		} catch (Exception e) { // basically if we can't find GCM on the
								// device
			LogUtil.log("GCM Exception: " + e.toString());
		}
	}

	/**
	 * Unregister on the GCM server.
	 */
	public static void unRegister(Context a_context) {
		GCMRegistrar.unregister(a_context);
	}

	/**
	 * Checks the settings to see if GCM is enabled.
	 */
	public static boolean isGcmEnabled() {
		SharedPreferences mPrefs = STSTApplication.getInstance().getSharedPreferences(
				AppSettings.SETTINGS, Context.MODE_PRIVATE);
		// Notifications count as enabled when the setting was never stored.
		return mPrefs.getBoolean(AppSettings.SETTING_NOTIFICATIONS, true);
	}

}
