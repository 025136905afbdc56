/*
 * Holds a game-server user's full name and numeric id; fbId and gplusId stay null until the
 * three-argument constructor or their setters fill them.
 */
package com.EvnoLin.SayTheSameThing;

/**
 * A game-server user as a game's other_user gives it.
 */
public class UserData {

	private String fullName;
	private int id;
	private String fbId;
	private String gplusId;

	public UserData(String fullName, int id) {
		this.fullName = fullName;
		this.id = id;
	}

	/**
	 * Chains to the two-argument constructor first, so name and id are set before fbId.
	 */
	public UserData(String fbId, String fullName, int id) {
		this(fullName, id);
		this.fbId = fbId;
	}

	public String getFullName() {
		return fullName;
	}

	public int getId() {
		return id;
	}

	public String getFbId() {
		return fbId;
	}

	public void setFbId(String fbId) {
		this.fbId = fbId;
	}

	public String getGplusId() {
		return gplusId;
	}

	public void setGplusId(String gplusId) {
		this.gplusId = gplusId;
	}
}
