/*
 * Holds the state of one game between screens: its rounds, status code, guesses, partner, chat and
 * flags such as forced refresh and cached game. The only logic is in the played-word list: words
 * are trimmed and upper-cased with the default locale before they are stored or looked up, so
 * hasPlayed matches regardless of case and surrounding spaces.
 */
package com.EvnoLin.SayTheSameThing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds Data about current and completed game(s)
 *
 */
public class GameData implements Serializable {
	/**
	 * Fixed so that the serialized form stays compatible while fields are unchanged; changing it
	 * makes data serialized earlier fail to read back with an InvalidClassException.
	 */
	private static final long serialVersionUID = -3631446121038761917L;
	
	/**
	 * Possible values of status; the field starts at -1, which is none of them.
	 */
	public static final int FINISHED = 1;
	public static final int IN_PLAY = 2;
	public static final int IS_WAITING = 3;
	public static final int OPPONENT_READY = 4;
	public static final int SUBMISSION = 5;
	
	protected int adFreq = 0;
	protected String adService;
	private boolean finishRequested = false;
	private List<CompletedRound> roundList = null;
	private ArrayList<String> playedWords = null;
	private int status = -1;
	private int unreadMessage = 0;
	private String gameType;
	private String userGuess;
	private FriendData partner;
	private String backupGuess;
	private List<ChatData> chatData = null;
	private boolean doForceRefresh = false;
	private int completedRounds = 0;
	private boolean cachedGame;
	private boolean isRandomPartner;
	
	public GameData() {
		
	}
	
	public GameData(List<CompletedRound> games) {
		roundList = games;
	}
	
	/**
	 * The rounds list is stored as given, and later changes to it by the caller show through
	 * getRounds.
	 */
	public GameData(List<CompletedRound> games, int unread, int status) {
		this(games);
		unreadMessage = unread;
		this.status = status;
	}
	
	public List<CompletedRound> getRounds() {
		return roundList;
	}
	
	public void setRounds(List<CompletedRound> rounds) {
		roundList = rounds;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public String getGameType() {
		return gameType;
	}
	
	public void setGameType(String gameType) {
		this.gameType = gameType;
	}
	
	public int getUnread() {
		return unreadMessage;
	}
	
	public void setUnread(int unread) {
		unreadMessage = unread;
	}

	public int getAdFreq() {
		return adFreq;
	}

	public void setAdFreq(int adFreq) {
		this.adFreq = adFreq;
	}

	public String getAdService() {
		return adService;
	}

	public void setAdService(String adService) {
		this.adService = adService;
	}
	
	public boolean isFinishRequested() {
		return finishRequested;
	}

	public void setFinishRequested(boolean finishRequested) {
		this.finishRequested = finishRequested;
	}

	public String getUserGuess() {
		return userGuess;
	}

	public void setUserGuess(String userGuess) {
		this.userGuess = userGuess;
	}

	public String getBackupGuess() {
		return backupGuess;
	}

	public void setBackupGuess(String backupGuess) {
		this.backupGuess = backupGuess;
	}

	public FriendData getPartner() {
		return partner;
	}

	public void setPartner(FriendData partner) {
		this.partner = partner;
	}
	
	/**
	 * Add the word to the list of words played
	 * @param word Word to add to played list
	 */
	public void addPlayedWord(String word) {
		// The list is created on the first call, even when the word turns out to be blank.
		if (playedWords == null) {
			playedWords = new ArrayList<String>();
		}
		// Null and blank words are ignored, and duplicates are skipped; for example "  cat " and
		// "Cat" are both stored once as "CAT".
		if (word != null && word.trim().length() > 0) {
			String transformed = word.trim().toUpperCase(Locale.getDefault());
			if (!playedWords.contains(transformed))
				playedWords.add(transformed);
		}
	}
	
	/**
	 * Indicates whether or not this word has be played
	 * @param word word to check
	 * @return true if it has
	 */
	public boolean hasPlayed(String word) {
		// False when no word has been added yet or when the word is null or blank.
		boolean hasPlayed = false;
		if (playedWords != null) {
			if (word != null && word.trim().length() > 0) {
				String transformed = word.trim().toUpperCase(Locale.getDefault());
				hasPlayed = playedWords.contains(transformed);
			}
		}
		return hasPlayed;
	}
	
	/**
	 * This game requires a forced refresh
	 * @return
	 */
	public boolean forceRefresh() {
		return doForceRefresh;
	}
	
	/**
	 * Indicate that this game requires a forced refresh
	 * @param doForce
	 */
	public void setForceRefresh(boolean doForce) {
		doForceRefresh = doForce;
	}
	
	public int getCompletedRounds() {
		return completedRounds;
	}
	
	public void setCompletedRounds(int completedRounds) {
		this.completedRounds = completedRounds;
	}
	
	public void setCachedGame(boolean cached) {
		cachedGame = cached;
	}
	
	public boolean isCachedGame() {
		return cachedGame;
	}

	public List<ChatData> getChatData() {
		return chatData;
	}

	public void setChatData(List<ChatData> chatData) {
		this.chatData = chatData;
	}
	
	public void setIsRandomPartner(boolean random) {
		isRandomPartner = random;
	}
	
	public boolean isRandomPartner() {
		return isRandomPartner;
	}
}
