package com.EvnoLin.SayTheSameThing;

import com.EvnoLin.SayTheSameThing.util.LogUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps one shared PlusClient. The listeners are static, so every instance shares the same pair.
 * The connect listener is one-shot and is dropped after it reports success or an error.
 */
public class GPlusHandler implements GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener, PlusClient.OnPeopleLoadedListener, PlusClient.OnAccessRevokedListener {	
	
	public interface OnGPlusFriendsLoadedListener {
		/**
		 * Fires after the complete friends list is loaded
		 * @param status Whether or not this was successful
		 */
		void onFriendsLoaded(boolean status);
	}
	
	public static final int REQUEST_CODE_RESOLVE_ERR = 9000;

	// Google+ Data and CallBacks
	private static GPlusHandler INSTANCE = null;
	private PlusClient mPlusClient;
	private static LogUtil log = new LogUtil(GPlusHandler.class.getSimpleName());
	
	private static OnGPlusConnectedListener onGPlusConnectedListener = null;
	private static OnGPlusFriendsLoadedListener onGPlusFriendsLoadedListener = null;
	// Currently unresolved error, to be used when trying to recover from errors.
	private ConnectionResult mConnectionResult;
	
	public static GPlusHandler getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new GPlusHandler();
		} 
		return INSTANCE;
	}
	
	public GPlusHandler() {
		mPlusClient = new PlusClient.Builder(STSTApplication.getInstance(), this, this)
        .setVisibleActivities("http://schemas.google.com/AddActivity", "http://schemas.google.com/BuyActivity")
        .build();
	}
	
	/**
	 * Initiate Connection to Google Play Service
	 * @param listener OnGPlusConnectedListener listening for connection
	 */
	public void connect(OnGPlusConnectedListener listener) {
		log.d("connect");
		// Passing null keeps any listener already waiting, so a repeat connect(null) still
		// notifies the earlier caller.
		if (listener != null) {
			onGPlusConnectedListener = listener;
		}
		// When the client is already connected, no connection is started and the waiting
		// listener is answered at once, as a new connection would.
		if (!mPlusClient.isConnected()) {
            mPlusClient.connect();
        } else {
            onConnected();
        }
	}
	
	/**
	 * Load the plus friends list. Must be called after connection
	 */
	public void loadFriends(OnGPlusFriendsLoadedListener listener) {
		onGPlusFriendsLoadedListener = listener;
		// When not connected, nothing is requested and the listener is only stored, not called.
		if (mPlusClient.isConnected()) {
			// The null page token asks for the first page. onPeopleLoaded ignores nextPageToken,
			// so later pages are never requested.
			mPlusClient.loadPeople(this, 0, 1, 100, null);
		}
	}
	
	@Override
	public void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer, String nextPageToken) { 
		if (status.getErrorCode() == ConnectionResult.SUCCESS) {
			try {
				// The shared FacebookHandler lists are replaced, not appended to, so a load
				// discards earlier friend data. PLAYING_LIST is reset and left empty here.
				FacebookHandler.FRIEND_LIST = new ArrayList<FriendData>();
				FacebookHandler.PLAYING_LIST = new ArrayList<FriendData>();
				FacebookHandler.FRIEND_MAP = new HashMap<String, FriendData>();
				
				for (int i = 0; i < personBuffer.getCount(); i++) {
					Person gPerson = personBuffer.get(i);
					Person.Image gImage = gPerson.getImage();
					FriendData friend = new FriendData(gPerson.getDisplayName(), gPerson.getId(), gImage.getUrl());
					
					FacebookHandler.FRIEND_LIST.add(friend);
					FacebookHandler.FRIEND_MAP.put(friend.getId(), friend);
				}
			} finally {
				// This runs even if building the list throws, so the buffer is still closed.
				personBuffer.close();
			}
			// Reached only when the whole list was built. Assumes loadFriends registered a
			// non-null listener.
			onGPlusFriendsLoadedListener.onFriendsLoaded(true);
		} else {
			log.e("Error listing people: " + status.getErrorCode());
			onGPlusFriendsLoadedListener.onFriendsLoaded(false);
		}
	}
	
	// ==================
	// ConnectionCallback Overrides
	// ==================
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		log.e("Connection failed! Error code=" + result.getErrorCode());
		// The listener is reported to once, then cleared so a later connect starts clean.
		if (onGPlusConnectedListener != null) {
			onGPlusConnectedListener.onError(result);
			onGPlusConnectedListener = null;
		}
		// Google+ Playing list
		if (onGPlusFriendsLoadedListener != null) {
			if (mPlusClient.isConnected()) {
				mPlusClient.loadPeople(this, 0, 1, 100, null);
			}
		}
	}

	@Override
	public void onConnected() {
		// A connection with no current person counts as unauthorized: the client disconnects and
		// the waiting listener gets a sign-in error.
		if (mPlusClient.getCurrentPerson() == null) {
			log.e("connected but not authorized");
			if (mPlusClient.isConnected()) {
				mPlusClient.disconnect();
			}
			onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null));
		} else {
			LogUtil.log("Connected to Google Plus! " + mPlusClient.getCurrentPerson().getId() + "/" + mPlusClient.getCurrentPerson().getName());
			// Also persists the user to the "auth" preferences through setGPlusUser.
			GameConstants.getInstance().setGPlusUser(mPlusClient.getCurrentPerson()); // USER OBJECT
			if (onGPlusConnectedListener != null) {
				onGPlusConnectedListener.onConnected();
				onGPlusConnectedListener = null;
			}
		}
	}

	@Override
	public void onDisconnected() {
		LogUtil.log("Logged out of Google Plus");
	}

	public void clearConnectionResult() {
		mConnectionResult = null;
	}
	
	public void logout() {
		if (mPlusClient.isConnected()) {
			mPlusClient.clearDefaultAccount();
			// The default account is cleared before access is revoked. The revoke result arrives
			// in onAccessRevoked.
			mPlusClient.revokeAccessAndDisconnect(this);
		}
	}

	@Override
	public void onAccessRevoked(ConnectionResult arg0) {
	}
	
	/**
	 * the Google play client. Use to login, etc.
	 * Only useable after connection
	 * @return
	 */
	public PlusClient getPlusClient() {
		return mPlusClient;
	}
	
	public interface OnGPlusConnectedListener {
		void onConnected();
		void onError(ConnectionResult result);
	}
}
