/*
 * Holds the result of one numbered round: for the user and the partner, an id, guess text, guess
 * id and stamp list, plus waiting and ready flags set by callers. setUser and setPartner fill id
 * and guess together, while setPartnerGuess replaces only the partner's text and leaves the
 * partner id as it was.
 */
package com.EvnoLin.SayTheSameThing;

import java.io.Serializable;

public class CompletedRound implements Serializable {

	private static final long serialVersionUID = 8287599387349276591L;

	public CompletedRound(int round) {
		this.round = round;
	}

	private int round = 0;

	public String getPartnerGuess() {
		return partnerGuess;
	}

	public void setPartnerGuess(String guess) {
		this.partnerGuess = guess;
	}

	public int getRound() {
		return round;
	}

	public String getUserGuess() {
		return userGuess;
	}


	public boolean isReady() {
		return isReady;
	}
	
	public boolean isWaiting() {
		return isWaiting;
	}

	public void setUser(int id, String guess) {
		this.userId = id;
		this.userGuess = guess;
	}

	public void setPartner(int id, String guess) {
		this.partnerId = id;
		this.partnerGuess = guess;
	}

	public void setWaiting(boolean status) {
		isWaiting = status;
	}
	
	public void setReady(boolean status) {
		isReady = status;
	}

	/**
	 * -1 and null mean that side has not yet been filled by setUser or setPartner.
	 */
	private int userId = -1;
	private String userGuess = null;
	private int partnerId = -1;
	private String partnerGuess = null;

	private boolean isWaiting = false;
	private boolean isReady = false;
	/**
	 * Both stay null until their setters are called.
	 */
	private StampList userStampList, partnerStampList;
	/**
	 * These default to 0 rather than -1, so an unset guess id cannot be told from an id of 0.
	 */
	private int userGuessId, partnerGuessId;
	
	public StampList getUserStampList() {
		return userStampList;
	}

	public void setUserStampList(StampList stampList) {
		this.userStampList = stampList;
	}

	public StampList getPartnerStampList() {
		return partnerStampList;
	}

	public void setPartnerStampList(StampList stampList) {
		this.partnerStampList = stampList;
	}

	public int getUserGuessId() {
		return userGuessId;
	}

	public void setUserGuessId(int userGuessId) {
		this.userGuessId = userGuessId;
	}

	public int getPartnerGuessId() {
		return partnerGuessId;
	}

	public void setPartnerGuessId(int partnerGuessId) {
		this.partnerGuessId = partnerGuessId;
	}
}
