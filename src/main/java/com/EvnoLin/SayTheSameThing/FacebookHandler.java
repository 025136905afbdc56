/*
 * Keeps the logged-in user's friend data in static fields shared across the app: the full friend
 * list, the subset already playing, a map of friends by string key, and the current user.
 * sortFriendsLists orders both lists, getNames reads one of them by type code, and
 * notifyFriendsDataUpdated tells the one registered change listener. postGameToFacebook uploads a
 * photo through the active Facebook session and reports the outcome to the one post listener.
 */
package com.EvnoLin.SayTheSameThing;

import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 
 * Handles data received for the current logged in user, which there
 * can only be 1 of at any given time.
 * 
 *
 */
public class FacebookHandler {
	public static List<FriendData> FRIEND_LIST = null;
	public static List<FriendData> PLAYING_LIST = null;
	public static FriendData currentUser = null;
	public static HashMap<String, FriendData> FRIEND_MAP;
	/**
	 * Type codes for getNames: PLAYING_TYPE reads PLAYING_LIST, ALL_TYPE reads FRIEND_LIST.
	 */
	public static int PLAYING_TYPE = 100;
	public static int ALL_TYPE = 101;
	/**
	 * Each setter replaces the previous listener, so only one of each kind is notified.
	 */
	private static OnFriendDataChangedListener onFriendDataChangedListener;
	private static OnFacebookPostListener onFacebookPostListener;

	public static void setOnFacebookPostListener(
			OnFacebookPostListener onFacebookPostListener) {
		FacebookHandler.onFacebookPostListener = onFacebookPostListener;
	}

	public static void setOnFriendDataChangedListener(
			OnFriendDataChangedListener onFriendDataChangedListener) {
		FacebookHandler.onFriendDataChangedListener = onFriendDataChangedListener;
	}

	public interface OnFbUserInfoListener {
		public void onUserInfo(boolean success);
	}

	public interface OnFriendDataChangedListener {
		public void onDataChanged();
	}

	public interface OnFacebookPostListener {
		public void onPostSuccess();

		public void onPostError();
	}

	public static List<String> getNames(int type) {
		// Only a null FRIEND_LIST gives null; an unknown type gives an empty list, and
		// PLAYING_TYPE needs PLAYING_LIST to be non-null.
		if (FRIEND_LIST == null) {
			return null;
		}
		List<String> nameList = new ArrayList<String>();
		if (type == ALL_TYPE) {
			for (int i = 0; i < FRIEND_LIST.size(); i++) {
				nameList.add(FRIEND_LIST.get(i).getName());
			}
		} else if (type == PLAYING_TYPE) {
			for (int i = 0; i < PLAYING_LIST.size(); i++) {
				nameList.add(PLAYING_LIST.get(i).getName());
			}

		}
		return nameList;

	}

	public static void sortFriendsLists() {
		// Orders by name upper-cased in the default locale, so 'bob' sorts before 'Carl'; both
		// lists and every name in them must be non-null.
		Collections.sort(FRIEND_LIST, new Comparator<FriendData>() {
			@Override
			public int compare(FriendData f1, FriendData f2) {
				return f1.getName().toUpperCase(Locale.getDefault())
						.compareTo(f2.getName().toUpperCase(Locale.getDefault()));
			}
		});
		Collections.sort(PLAYING_LIST, new Comparator<FriendData>() {
			@Override
			public int compare(FriendData f1, FriendData f2) {
				return f1.getName().toUpperCase(Locale.getDefault())
						.compareTo(f2.getName().toUpperCase(Locale.getDefault()));
			}
		});
	}
	
	public static void postGameToFacebook(String photoPath, String message) {
		try
		{
			Request uploadRequest = Request.newUploadPhotoRequest(Session
					.getActiveSession(), new File(photoPath),
					new Request.Callback() {
						@Override
						public void onCompleted(Response response) {
							// The callback runs later, so the listener is checked at that time;
							// with none set the result is dropped.
							if (onFacebookPostListener == null) {
								return;
							}
							if (response.getError() == null) {
								onFacebookPostListener.onPostSuccess();
							} else {
								onFacebookPostListener.onPostError();
							}
						}
					});
			// add message
			if (message != null && message.trim().length() > 0) {
				// The caption is added as the request's 'message' parameter only when it has
				// non-blank text.
				Bundle params = uploadRequest.getParameters();
				params.putString("message", message);
				uploadRequest.setParameters(params);
			}
			uploadRequest.executeAsync();
		}
		catch(IOException ioE)
		{
			// An IOException while building the upload request goes to the same error callback as
			// a failed request.
			ioE.printStackTrace();
			if(onFacebookPostListener != null)
				onFacebookPostListener.onPostError();
		}
	}
	public static void notifyFriendsDataUpdated() {
		if(onFriendDataChangedListener != null)
			onFriendDataChangedListener.onDataChanged();
	}
}
