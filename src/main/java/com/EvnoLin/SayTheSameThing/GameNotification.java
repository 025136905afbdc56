package com.EvnoLin.SayTheSameThing;

import android.content.Intent;

/**
 * A push message about a game. Its string extras: "game_id" (the game it is about, always sent,
 * since listeners compare it) and "message" (the text to show).
 */
public class GameNotification {

	public static final String EXTRA_GAME_ID = "game_id";
	public static final String EXTRA_MESSAGE = "message";

	private String gameId;
	private String message;

	public static GameNotification parseMessage(Intent intent) {
		GameNotification notification = new GameNotification();
		notification.gameId = intent.getStringExtra(EXTRA_GAME_ID);
		notification.message = intent.getStringExtra(EXTRA_MESSAGE);
		return notification;
	}

	public String getGameId() {
		return gameId;
	}

	public String getMessage() {
		return message;
	}
}
