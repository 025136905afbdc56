// Plain stand-in for the Facebook SDK's com.facebook.Session. The signed-in account is read from the
// JSON file named by the system property "stst.account" (its "facebook" object); no server is contacted.
// An opened session's token is kept in the "facebook_session" shared preferences until
// closeAndClearTokenInformation.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static final String PREFS = "facebook_session";
	private static final String TOKEN = "access_token";
	private static Session activeSession;

	private final Context context;
	private SessionState state;
	private String accessToken;

	private Session(Context context, SessionState state, String accessToken) {
		this.context = context.getApplicationContext();
		this.state = state;
		this.accessToken = accessToken;
	}

	/** The "facebook" object of the account file, or null when there is no such account. */
	static JSONObject account() {
		String path = System.getProperty("stst.account");
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		try {
			return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"))
					.optJSONObject("facebook");
		} catch (Exception e) {
			throw new RuntimeException("Cannot read account file " + path, e);
		}
	}

	/** The active session; with none yet, a kept token gives one in state CREATED_TOKEN_LOADED. */
	public static Session getActiveSession() {
		if (activeSession == null) {
			Context app;
			try {
				app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			String token = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(TOKEN, null);
			if (token != null) {
				activeSession = new Session(app, SessionState.CREATED_TOKEN_LOADED, token);
			}
		}
		return activeSession;
	}

	/** Opens a kept session, or returns null when no token is kept. */
	public static Session openActiveSessionFromCache(Context context) {
		String token = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(TOKEN, null);
		if (token == null) {
			return null;
		}
		activeSession = new Session(context, SessionState.OPENED, token);
		return activeSession;
	}

	/** Signs in with the account file's Facebook user; the callback runs later on the main looper. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
		final Session session = new Session(activity, SessionState.OPENING, null);
		activeSession = session;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (account() == null) {
					session.state = SessionState.CLOSED_LOGIN_FAILED;
					callback.call(session, session.state, new FacebookException("No signed-in Facebook account"));
					return;
				}
				session.state = SessionState.OPENED;
				session.accessToken = UUID.randomUUID().toString();
				session.prefs().edit().putString(TOKEN, session.accessToken).commit();
				callback.call(session, session.state, null);
			}
		});
		return session;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/** The stand-in signs in without a login activity, so no result is ever its own. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		accessToken = null;
		prefs().edit().remove(TOKEN).commit();
	}

	@Override
	public String toString() {
		return "{Session state:" + state + "}";
	}
}
