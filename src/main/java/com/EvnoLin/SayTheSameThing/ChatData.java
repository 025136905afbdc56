/*
 * Represents one row of a round's chat: either a message from the user or the partner, or a
 * separator carrying both guesses of a round. The constructor chosen fixes the kind, and only the
 * time-stamped one parses a time; getTimeLong returns 0 whenever no time could be set.
 */
package com.EvnoLin.SayTheSameThing;

import com.EvnoLin.SayTheSameThing.util.LogUtil;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ChatData implements Serializable {
	private static final long serialVersionUID = 5488439259288307388L;
	private boolean isUser = false;
	private boolean isSeperator = false;
	private Date timeStamp;
	private String message;
	private String userGuess;
	private String partnerGuess; 
	private int round;
	private int unread = 0;
	/**
	 * 
	 * Separator holding both guesses of a round
	 */
	public ChatData(int round, String userGuess, String partnerGuess) {
		// Separators keep isUser false and have no message or time stamp.
		isSeperator = true;
		this.round = round;
		this.setUserGuess(userGuess);
		this.setPartnerGuess(partnerGuess);
	}

	/**
	 * 
	 * For new ChatData, just created
	 */
	public ChatData(String message) {
		isUser = true;
		this.message = message;
		// A freshly written message has no server time yet, so getTimeLong reports 0 for it.
		timeStamp = null;
	}

	/**
	 * 
	 * For ChatData with a GMT time stamp
	 */
	public ChatData(boolean isUser, int round, String message, String timeStamp) {
		this.isUser = isUser;
		this.round = round;
		this.message = message;
		// Text after the last space is cut off before parsing; a string without a space makes
		// lastIndexOf return -1 and this substring throw before the parse is reached.
		LogUtil.log(""+timeStamp.substring(0, timeStamp.lastIndexOf(" ")));
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		this.timeStamp = null;
		try {
			// The rest is parsed as GMT in yyyy-MM-dd HH:mm:ss form; on a ParseException timeStamp
			// stays null.
			this.timeStamp = df.parse(timeStamp.substring(0, timeStamp.lastIndexOf(" ")));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public String getMessage() {

		return message;

	}

	public int getRound() {
		return round;
	}

	public long getTimeLong() {
		return timeStamp == null ? 0L : timeStamp.getTime();
	}
	
	public Date getTimeStamp() {
		return timeStamp;
	}
	
	public boolean isSeperator() {
		return isSeperator;
	}
	
	public boolean isUser() {
		return isUser;
	}


	public String getUserGuess() {
		return userGuess;
	}

	public void setUserGuess(String userGuess) {
		this.userGuess = userGuess;
	}

	public String getPartnerGuess() {
		return partnerGuess;
	}

	public void setPartnerGuess(String partnerGuess) {
		this.partnerGuess = partnerGuess;
	}
	
	public int getUnread() {
		return unread;
	}
	
	public void setUnread(int unread) {
		this.unread = unread;
	}
}
