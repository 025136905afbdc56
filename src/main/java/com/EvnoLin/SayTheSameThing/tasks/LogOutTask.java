/*
 * Logs the player out: if a Facebook session is active, it closes it and clears its token, then
 * resets GameConstants through logout(). When GCM is enabled, it also unregisters the device from
 * push messages. Without an active Facebook session, the GameConstants reset is skipped.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import android.content.Context;

import com.EvnoLin.SayTheSameThing.GCMHandler;
import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.util.LogUtil;
import com.facebook.Session;

/**
 * AsyncTask to handle log out
 */
public class LogOutTask extends SayTheSameThingTask<Void, Void, Void> {

	private Context mContext;

	public LogOutTask(Context context) {
		super();
		mContext = context;
	}

	@Override
	protected Void doBackroundAction() throws Exception {
		LogUtil.log("Logout 1 session: " + String.valueOf(Session.getActiveSession()));
		if (Session.getActiveSession() != null) {
			LogUtil.log("Logout 2");
			Session.getActiveSession().closeAndClearTokenInformation();
			GameConstants.getInstance().logout();
		}
		if (GCMHandler.isGcmEnabled()) {
			GCMHandler.unRegister(mContext);
		}
		return null;
	}

	@Override
	protected void onPostSuccess(Void result) {
	}
	
}
