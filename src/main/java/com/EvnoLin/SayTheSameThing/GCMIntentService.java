package com.EvnoLin.SayTheSameThing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.EvnoLin.SayTheSameThing.tasks.GCMRegistrationIdTask;
import com.EvnoLin.SayTheSameThing.util.LogUtil;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Must match the sender id that GCMHandler.register uses.
	 */
	protected static final String[] SENDER_IDS = new String[] { "YOUR_GCM_SENDER_ID" };

	@Override
	protected String[] getSenderIds(Context context) {
		return SENDER_IDS;
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// receive message
		LogUtil.log("GCM -- RECIEVED A MESSAGE");
		// The parsed message is handed to NotificationHandler, which decides how to show it.
		GameNotification notification = GameNotification.parseMessage(intent);
		NotificationHandler.getInstance().handleNotification(context,
				notification);
	}

	@Override
	protected void onError(Context context, String errorId) {

		SharedPreferences mPrefs = context.getSharedPreferences(
				AppSettings.SETTINGS, Context.MODE_PRIVATE);

		// disable notifications in settings
		mPrefs.edit()
				.putBoolean(AppSettings.SETTING_NOTIFICATIONS, false).commit();
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		LogUtil.log("GCM: Registered device with regId: " + regId);
		// We have the Google Cloud Messaging regId for the device, submit it
		// to the server
		// check for game constants token
		GameConstants mGameConstants = GameConstants.getInstance();

		// only register device if user logged in
		if (mGameConstants.AUTH_TOKEN != null) {
			LogUtil.log("submitting GCM reg ID to server!");
			new GCMRegistrationIdTask(context, true).execute();
		}
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		LogUtil.log("GCM: Unregistered device with regId: " + regId);
	}

}
