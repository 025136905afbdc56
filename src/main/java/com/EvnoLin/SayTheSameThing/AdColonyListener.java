/*
 * Handles the ad reward callback: each successful result adds exactly one banana to the
 * GameConstants singleton's count, whatever amount is reported, and a failed result is only
 * logged.
 */
package com.EvnoLin.SayTheSameThing;

import com.EvnoLin.SayTheSameThing.util.LogUtil;
import com.jirbo.adcolony.AdColonyV4VCListener;

public class AdColonyListener implements AdColonyV4VCListener {
	@Override
	public void onV4VCResult(boolean success, String name, int amount) {
		LogUtil.log("onV4VCResult called with success: "+success);
		if(success) {
			GameConstants mGameConstants = GameConstants.getInstance();
			mGameConstants.setBananaCount(mGameConstants.getBananaCount()+1);
		}
	}
}
