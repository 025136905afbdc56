package com.EvnoLin.SayTheSameThing;

import android.os.Looper;

import java.util.concurrent.Callable;

import gameserver.GameServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the start and the tests: one stand-in game server for the whole run, with the
 * stst.server.url setting pointed at it, and a clock that runs the main looper while background
 * tasks finish.
 */
public class Hosted {

	private static GameServer server;

	public static synchronized GameServer server() {
		if (server == null) {
			server = GameServer.start(0);
			System.setProperty("stst.server.url", server.getUrl());
		}
		return server;
	}

	/** Runs the main looper and its clock for about the given time. */
	public static void idle(long millis) {
		for (long t = 0; t < millis; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	public static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			if (condition.call()) return;
			idle(20);
		}
		throw new AssertionError("condition not reached");
	}
}
