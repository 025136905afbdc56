// Plain stand-in for Google Play services' com.google.android.gms.plus.PlusClient. The signed-in account is
// read from the JSON file named by the system property "stst.account" (its "gplus" object); no server is
// contacted. Callbacks run on the main looper.
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PlusClient implements GooglePlayServicesClient {

	public interface OnPeopleLoadedListener {
		void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer, String nextPageToken);
	}

	public interface OnAccessRevokedListener {
		void onAccessRevoked(ConnectionResult status);
	}

	public static class Builder {
		private final ConnectionCallbacks callbacks;
		private final OnConnectionFailedListener failedListener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			this.callbacks = callbacks;
			this.failedListener = failedListener;
		}

		public Builder setVisibleActivities(String... activities) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(callbacks, failedListener);
		}
	}

	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failedListener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Person currentPerson;
	private boolean connected;

	private PlusClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	/** The "gplus" object of the account file, or null when there is no such account. */
	private static JSONObject account() {
		String path = System.getProperty("stst.account");
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		try {
			return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"))
					.optJSONObject("gplus");
		} catch (Exception e) {
			throw new RuntimeException("Cannot read account file " + path, e);
		}
	}

	/**
	 * Connects as the account file's Google+ user, or fails with no resolution when there is none. A
	 * user with no "id" connects with no current person, as an account whose profile is not readable.
	 */
	public void connect() {
		handler.post(new Runnable() {
			public void run() {
				JSONObject account = account();
				if (account == null) {
					failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null));
				} else {
					connected = true;
					currentPerson = account.has("id") ? new Person(account) : null;
					callbacks.onConnected();
				}
			}
		});
	}

	public void disconnect() {
		connected = false;
		currentPerson = null;
	}

	public boolean isConnected() {
		return connected;
	}

	public Person getCurrentPerson() {
		return currentPerson;
	}

	/** Loads the account's "people" in one page; an error status when no account remains. */
	public void loadPeople(final OnPeopleLoadedListener listener, int collection, int orderBy, int maxResults,
			String pageToken) {
		handler.post(new Runnable() {
			public void run() {
				JSONObject account = account();
				if (account == null) {
					listener.onPeopleLoaded(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null), null, null);
					return;
				}
				List<Person> people = new ArrayList<Person>();
				JSONArray list = account.optJSONArray("people");
				for (int i = 0; list != null && i < list.length(); i++) {
					people.add(new Person(list.optJSONObject(i)));
				}
				listener.onPeopleLoaded(new ConnectionResult(ConnectionResult.SUCCESS, null), new PersonBuffer(people), null);
			}
		});
	}

	/** The account comes from the account file, so there is no chosen account to forget. */
	public void clearDefaultAccount() {
	}

	public void revokeAccessAndDisconnect(final OnAccessRevokedListener listener) {
		disconnect();
		handler.post(new Runnable() {
			public void run() {
				listener.onAccessRevoked(new ConnectionResult(ConnectionResult.SUCCESS, null));
			}
		});
	}
}
