package com.EvnoLin.SayTheSameThing;

import com.EvnoLin.SayTheSameThing.util.LogUtil;

/**
 * One entry in the displayed game list. Its status codes (IN_PLAY 1, WAITING 2) are separate from
 * GameData's.
 */
public class GameInfo {
	
	// IN_PLAY GAME STATUS
	public final static int IN_PLAY = 1;	
	// WAITING GAME STATUS
	public final static int WAITING = 2;
	private String currentPartnerGuess = null;		
	private String currentUserGuess = null;			
	private String previousPartnerGuess = null;
	private String previousUserGuess = null;
	private String fbId = null;
	private String gplusId = null;
	private String fbName = null;
	private String imageUrl = "";
	/**
	 * Defaults to true until setPartnerData supplies the partner's choice.
	 */
	private boolean partnerShowsPhotoToRandom = true;
	public boolean hasPreviousRound = true;
	
	private int numRounds = 0;
	/**
	 * Set only by the constructor. No setter exists.
	 */
	private int id = 0;
	private int status = -1;
	private int partnerId;
	private String timeStamp;
	private boolean nudgeAllowed = false;
	private boolean isRandomPartner = false;
	
	public GameInfo(int gid) {
		id = gid;
	}
	
	public String getCurrentPartnerGuess() {
		return currentPartnerGuess;
	}
	/**
	 * CURRENT USER GUESS
	 * @return
	 */
	public String getCurrentUserGuess() {
		return currentUserGuess;
	}
	/**
	 * 
	 * @return null if facebook id is not available
	 */
	public String getFbId() {
		return fbId;
	}
	
	/**
	 * 
	 * @return null if Google+ id is not available
	 */
	public String getGPlusId() {
		return gplusId;
	}
	
	public String getFbName() {
		return fbName;
	}
	
	public int getGameId() {
		return id;
	}
	
	public String getImageUrl() {
		if (fbId != null) {
			return "https://graph.facebook.com/"+fbId+"/picture?type=large";
		} else if (gplusId != null) {
			return "https://www.googleapis.com/plus/v1/people/"+gplusId+"?key=YOUR_GOOGLE_API_KEY";
		} else {
			return "";
		}
	}
	
	public int getNumberOfRounds() {
		return numRounds;
	}
	
	public String getPreviousPartnerGuess() {
		return previousPartnerGuess;
	}
	
	public String getPreviousUserGuess() {
		return previousUserGuess;
	}
	
	public int getStatus() {
		return status;
	}
	
	public String getTimeStamp() {
		return timeStamp;
	}
	
	public void setCurrent(String user, String partner) {
		currentPartnerGuess = partner;
		currentUserGuess = user;
	}
	
	public void setNumberOfRounds(int nRounds) {
		numRounds = nRounds;
	}
	
	public void setPartnerData(String facebookId, String googlePlusId, String name, boolean showsPhoto) {
		// The literal text "null" counts as missing. A missing id leaves any earlier id in place
		// rather than clearing it.
		if (facebookId != null && !facebookId.equals("null")) {
			fbId = facebookId;
		}
		if (googlePlusId != null && !googlePlusId.equals("null")) {
			gplusId = googlePlusId;
		}
		// Unlike the ids, the name and photo flag are always overwritten, even with null.
		fbName = name;
		partnerShowsPhotoToRandom = showsPhoto;
		
		LogUtil.log("setPartnerData fbName="+name);
	}
	
	public void setPrevious(String user, String partner) {
		previousPartnerGuess = partner;
		previousUserGuess = user;
	}
	
	public void setStatus(int s) {
		status = s;
	}
	
	public void setTimeStamp(String date) {
		timeStamp = date;
	}

	public int getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(int partnerId) {
		this.partnerId = partnerId;
	}
	
	/**
	 * Flag if this game should show the nudge button
	 * @return
	 */
	public boolean isNudgeAllowed() {
		return nudgeAllowed;
	}
	
	/**
	 * Flag if this game should show the nudge button
	 * @param nudge
	 */
	public void setNudgeAllowed(boolean nudge) {
		this.nudgeAllowed = nudge;
	}
	
	/**
	 * indicates if this game is a random game
	 * @return
	 */
	public boolean isRandomPartner() {
		return isRandomPartner;
	}
	
	/**
	 * Notify that this game is a random game
	 * @param isRandom
	 */
	public void setIsRandomPartner(boolean isRandom) {
		isRandomPartner = isRandom;
	}
	
	/**
	 * True if the partner wishes to show their photo to random partners
	 * @return true if the partner wishes to show their photo to random partners
	 */
	public boolean doesPartnerShowPhotoToRandom() {
		return partnerShowsPhotoToRandom;
	}
}
