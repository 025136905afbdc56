// Plain stand-in for the Facebook SDK's com.facebook.Request. It answers from the account file (see Session)
// instead of the graph API; callbacks run on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Every request is answered by execute from the account file, not the graph API, and its callback
 * runs once on the main looper; a failure arrives as a Response error, never as a thrown
 * exception.
 */
public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session session;
	private final String graphPath;
	private final File photo;
	private final Callback callback;
	private Bundle parameters = new Bundle();

	private Request(Session session, String graphPath, File photo, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.photo = photo;
		this.callback = callback;
	}

	public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		new Request(session, "me", null, new Callback() {
			public void onCompleted(Response response) {
				GraphObject me = response.getGraphObject();
				callback.onCompleted(me == null ? null : new GraphUser(me.getInnerJSONObject()), response);
			}
		}).executeAsync();
	}

	/** Answers {"data": [{"id", "name", "installed" where the account file sets it}]}. */
	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, new Callback() {
			public void onCompleted(Response response) {
				List<GraphUser> users = null;
				if (response.getGraphObject() != null) {
					users = new ArrayList<GraphUser>();
					JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						users.add(new GraphUser(data.optJSONObject(i)));
					}
				}
				callback.onCompleted(users, response);
			}
		});
	}

	/** Declared as in the SDK; the stand-in reports a missing file through the response instead. */
	public static Request newUploadPhotoRequest(Session session, File file, Callback callback)
			throws FileNotFoundException {
		return new Request(session, "me/photos", file, callback);
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCompleted(execute());
			}
		});
	}

	private Response execute() {
		try {
			JSONObject account = Session.account();
			if (session == null || !session.isOpened()) {
				throw new FacebookException("Session is not open");
			}
			if (account == null) {
				throw new FacebookException("No signed-in Facebook account");
			}
			JSONObject result;
			if (photo != null) {
				if (!photo.isFile()) {
					throw new FileNotFoundException(photo.getPath());
				}
				// Only a random id comes back: the photo's bytes are never read or sent, unlike
				// the SDK, which uploads them.
				result = new JSONObject().put("id", UUID.randomUUID().toString());
			} else if (graphPath.equals("me/friends")) {
				JSONArray friends = account.optJSONArray("friends");
				result = new JSONObject().put("data", friends == null ? new JSONArray() : friends);
			} else {
				result = new JSONObject(account.toString());
				result.remove("friends");
			}
			return new Response(new GraphObject(result), null);
		} catch (Exception e) {
			return new Response(null, new FacebookRequestError(e));
		}
	}
}
