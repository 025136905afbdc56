// Plain stand-in for Google Cloud Messaging's com.google.android.gcm.GCMRegistrar (no GCM server is contacted).
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Keeps a registration id of its own in the "com.google.android.gcm" preferences. As with GCM, a
 * new or dropped id reaches the app's GCMIntentService later, on the main looper.
 */
public final class GCMRegistrar {

	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Does nothing: the stand-in needs no device or manifest support. */
	public static void checkDevice(Context context) {
	}

	/** Does nothing: the stand-in needs no device or manifest support. */
	public static void checkManifest(Context context) {
	}

	/** The stored registration id, or "" when there is none. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	/** Makes and stores a new id, then hands it to GCMIntentService.onRegistered. */
	public static void register(Context context, String... senderIds) {
		final Context app = context.getApplicationContext();
		post(new Runnable() {
			public void run() {
				String regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
				prefs(app).edit().putString(KEY_REG_ID, regId).commit();
				appService(app).onRegistered(app, regId);
			}
		});
	}

	/** Clears the stored id, then tells GCMIntentService.onUnregistered. */
	public static void unregister(Context context) {
		final Context app = context.getApplicationContext();
		post(new Runnable() {
			public void run() {
				String regId = getRegistrationId(app);
				prefs(app).edit().remove(KEY_REG_ID).commit();
				appService(app).onUnregistered(app, regId);
			}
		});
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** The app's own service, <package>.GCMIntentService, as the real library names it. */
	private static GCMBaseIntentService appService(Context context) {
		try {
			return (GCMBaseIntentService) Class.forName(context.getPackageName() + ".GCMIntentService").getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("No GCMIntentService in " + context.getPackageName(), e);
		}
	}
}
