/*
 * Describes one friend or player: name, social network id, profile image URL, the id on the game
 * server, last-played info, and flags for having a game, being invited and showing a photo to
 * random partners. The constructors derive the image URL from the network; the setters only store
 * values for callers.
 */
package com.EvnoLin.SayTheSameThing;

import com.EvnoLin.SayTheSameThing.data.SocialNetwork;

import java.io.Serializable;
import java.util.Date;

public class FriendData implements Serializable {
	private static final long serialVersionUID = 2207478807659652124L;
	private String fullName = null;
	private String imageURL = null;
	private String userID = null;
	private Date lastPlayedDate = null;
	private String lastPlayedString = null;
	/**
	 * Stays 0 until setGameServerId stores the server's id.
	 */
	private int gameServerID = 0;
	/**
	 * Defaults to false until setDoesShowPhotoToRandomPartner is called.
	 */
	private boolean showsPhotoToRandomPartner;
	// bunch of flags here
	private boolean hasGame = false;
	private boolean wasInvited = false;
	private SocialNetwork socialNetwork;

	public FriendData(String name, String facebookId) {
		setSocialNetwork(SocialNetwork.FACEBOOK);
		fullName = name;
		userID = facebookId;
		// The large profile picture is requested by placing the id in the Graph picture path.
		imageURL = "https://graph.facebook.com/"
				+ facebookId + "/picture?type=large";
	}


	/**
	 * Constructor choosing the image url by social network
	 * 
	 * @param name
	 * @param id
	 * @param network
	 */
	public FriendData(String name, String id, SocialNetwork network) {
		this.fullName = name;
		this.userID = id;
		setSocialNetwork(network);
		// network must be non-null, since switching on a null enum throws NullPointerException.
		switch (network) {
		case FACEBOOK: {
			this.imageURL = "https://graph.facebook.com/"
					+ id + "/picture?type=large";
			break;
		}
		case GOOGLE: {
			// use google initializer here
			this.imageURL = "http://plus.google.com/s2/photos/profile/" + id
					+ "?sz=200";
			break;
		}
		// Any other network leaves imageURL null.
		default:
			break;
		}
	}

	public FriendData(String name, String id, String imageUrl)
	{
		this.fullName = name;
		this.userID = id;
		setSocialNetwork(SocialNetwork.GOOGLE);
		// Swaps sz=50 for sz=200 wherever it appears; a URL without it is kept unchanged, and a
		// null imageUrl throws.
		this.imageURL = imageUrl.replace("sz=50", "sz=200");
	}
	public String getId() {
		return userID;
	}

	public String getName() {
		return fullName;
	}

	public boolean isPlaying() {
		return hasGame;
	}

	public boolean isInvited() {
		return wasInvited;
	}

	public void setHasGame(boolean has) {
		hasGame = has;
	}

	public void setWasInvited(boolean inv) {
		wasInvited = inv;
	}

	public void setLastPlayed(Date lastDate, String lastString) {
		this.lastPlayedDate = lastDate;
		this.lastPlayedString = lastString;
	}

	public Date getLastPlayedDate() {
		return lastPlayedDate;
	}

	public String getLastPlayedString() {
		return this.lastPlayedString;
	}

	public String getImageUrl() {
		return imageURL;
	}

	public void setGameServerId(int id) {
		gameServerID = id;
	}

	public int getGameServerId() {
		return gameServerID;
	}

	public SocialNetwork getSocialNetwork() {
		return socialNetwork;
	}

	public void setSocialNetwork(SocialNetwork socialNetwork) {
		this.socialNetwork = socialNetwork;
	}

	public void setDoesShowPhotoToRandomPartner(boolean r) {
		showsPhotoToRandomPartner = r;
	}

	public boolean doesPartnerShowPhotoToRandom() {
		return showsPhotoToRandomPartner;
	}
}
