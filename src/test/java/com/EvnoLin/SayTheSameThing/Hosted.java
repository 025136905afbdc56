package com.EvnoLin.SayTheSameThing;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import gameserver.GameServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the start and the tests: one stand-in game server for the whole run, with the
 * stst.server.url setting pointed at it, a clock that runs the main looper while background tasks
 * finish, and, for the tests, fresh process state and a second player's plain HTTP calls.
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

	/** Waits for the next activity that the given one starts and takes it. */
	public static Intent next(Activity activity) throws Exception {
		until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * A new process for each test: the server is up, the account file holds the given JSON (none
	 * when null), and the app's singletons start empty.
	 */
	public static void fresh(String accountJson) throws Exception {
		// Each Robolectric sandbox (a graphics mode has its own) runs its own server: point the setting here.
		System.setProperty("stst.server.url", server().getUrl());
		if (accountJson == null) {
			System.clearProperty("stst.account");
		} else {
			File file = File.createTempFile("account", ".json");
			file.deleteOnExit();
			Files.write(file.toPath(), accountJson.getBytes("UTF-8"));
			System.setProperty("stst.account", file.getPath());
		}
		clear(GameConstants.class, "INSTANCE");
		clear(GameConstants.class, "INVITED_GAMES");
		clear(GPlusHandler.class, "INSTANCE");
		clear(NotificationHandler.class, "INSTANCE");
		clear(AudioSingleton.class, "INSTANCE");
		clear(FacebookHandler.class, "FRIEND_LIST");
		clear(FacebookHandler.class, "PLAYING_LIST");
		clear(FacebookHandler.class, "FRIEND_MAP");
		clear(FacebookHandler.class, "currentUser");
		clear(com.facebook.Session.class, "activeSession");
	}

	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** A second player's plain call to the stand-in game server; params are name, value pairs. */
	public static String call(String method, String path, String... params) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		boolean inQuery = method.equals("GET") || method.equals("DELETE");
		URL url = new URL(server().getUrl() + path + (inQuery && body.length() > 0 ? "?" + body : ""));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(method);
		if (!inQuery) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
		}
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) in.transferTo(out);
		return out.toString("UTF-8");
	}
}
