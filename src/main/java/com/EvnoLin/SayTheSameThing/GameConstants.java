/*
 * Holds the app-wide login, user and game state as one shared object, backed by the
 * SharedPreferences file AppSettings.AUTHENTICATION. The first getInstance call runs the
 * constructor, which restores the saved token and user and, when a token exists, starts an
 * asynchronous read of the "stamps" file; getInstance then starts a network stamp fetch whose
 * result replaces the list and is written back to that same file. Screens register single
 * listeners for banana count, notices and stamp list changes, and each setter replaces the
 * previous one. logout clears the memory fields, the stored keys, the shared friend lists and the
 * "games_" cache files.
 */
package com.EvnoLin.SayTheSameThing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.EvnoLin.SayTheSameThing.data.SocialNetwork;
import com.EvnoLin.SayTheSameThing.tasks.FetchStampsTask;
import com.EvnoLin.SayTheSameThing.tasks.ReadObjectFileTask;
import com.EvnoLin.SayTheSameThing.tasks.SayTheSameThingTask;
import com.EvnoLin.SayTheSameThing.tasks.WriteObjectFileTask;
import com.EvnoLin.SayTheSameThing.util.LogUtil;
import com.facebook.model.GraphUser;
import com.google.android.gms.plus.model.people.Person;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONObject;

public class GameConstants {
	
	/**
	 * Codes for loginNetwork, stored under AppSettings.AUTH_NETWORK; restoreUser falls back to
	 * LOGIN_NONE when nothing is stored.
	 */
	public static final int LOGIN_NONE = -1;
	public static final int LOGIN_FACEBOOK = 1;
	public static final int LOGIN_GPLUS = 2;
	public static final int GAME_TYPE_NORMAL = 1;
	/**
	 * Taken from the system property "stst.server.url" when it is set, otherwise from the fixed
	 * default.
	 */
	public static final String GAME_SERVER_URL = System.getProperty("stst.server.url", "https://app.game-server.example");
	
	public static final int GAME_REFRESH_SECONDS = 5;
	
	/**
	 * Set by the constructor itself, so any constructor call replaces the shared instance.
	 */
	private static GameConstants INSTANCE = null;
	// Facebook and Google+ Data
	public int loginNetwork = LOGIN_NONE;
	/**
	 * A non-null token is what makes restoreState restore the user; logout sets it to null and
	 * removes its stored key.
	 */
	public String AUTH_TOKEN = null;
	public String USER_ID = null;
	public String GAME_ID = null;
	public String CELEBRITY_GAME_LABEL = null;
	/**
	 * Static, so it belongs to no instance; logout resets it to null.
	 */
	public static JSONArray INVITED_GAMES = null;
	
	public static CookieStore LOGIN_COOKIES = null;
	
	private OnBananaCountListener bananaCountListener;
	/**
	 * -1 means no count has been set in this process; the one-argument setter writes it to
	 * preferences, but nothing here reads it back.
	 */
	private int bananaCount = -1;
	private OnNoticeListener noticeListener;
	// User Data
	private String userId;
	private String userName;
	private String userFirstName;
	private String userLastName;
	private String userImageUrl;
	
	private OnStampListChangeListener stampListChangeListener;
	private String deepLinkPartnerId;
	public StampList stampList = new StampList();
	/**
	 * Keeps the result of the last clearCaches listing, or null if the files directory could not
	 * be listed.
	 */
	private File[] listFiles;
	
	// Currently displayed games
	private List<GameInfo> currentGames = null;
	private List<GameInfo> previousGames = null;
	// Completed games
	private List<JSONObject> solvedGames = null;
	// Game statuses
	private int totalSayGames = 0;
	private int totalWaitingGames = 0;
	
	private LogUtil log = new LogUtil(GameConstants.class.getSimpleName());
	
	/**
	 * The first call builds the instance (which restores saved state) and then starts the network
	 * stamp fetch; later calls return the same object without fetching again.
	 */
	public static GameConstants getInstance() {
		if (INSTANCE == null) {
			LogUtil.logW("Creating new game constants instance");
    		INSTANCE = new GameConstants();
    		INSTANCE.loadStamps();
    	}
		return INSTANCE;
	}
	
	/**
	 * Unlike getInstance, calling this directly does not start the network stamp fetch.
	 */
	public GameConstants() {
		// INSTANCE is assigned first, so the stamp read that restoreState starts can reach
		// getInstance (its no-network notice) without building another instance.
		INSTANCE = this;
		restoreState();
	}
	
	/**
	 * Only one listener is held; passing null clears it.
	 */
	public void setOnBananaCountListener(OnBananaCountListener listener) {
		if (listener != null) {
			log.d("registering banana count listener");
		} else {
			log.d("clearing banana count listener from setOnBananaCountListener");
		}
		bananaCountListener = listener;
	}
	
	/**
	 * Clears only when the given listener is the registered one, so a screen that is going away
	 * cannot remove a listener that a newer screen has set.
	 */
	public void removeOnBananaCountListener(OnBananaCountListener listener) {
		if (bananaCountListener != null && bananaCountListener.equals(listener)) {
			log.d("clearing banana count listener");
			bananaCountListener = null;
		}
	}
	
	public void setOnNoticeListener(OnNoticeListener listener) {
		noticeListener = listener;
	}
	
	public void setOnStampListChangeListener(OnStampListChangeListener listener) {
		stampListChangeListener = listener;
	}
	
	/**
	 * Returns the device language when it is supported, "zh-Hans" for any language starting with
	 * "zh", and "en" otherwise; for example a device set to "fr" gets "en", and one set to "ja"
	 * gets "ja".
	 */
	public static String currentLanguage() {
		List<String> langs = Arrays.asList("en", "es", "de", "ja", "pt", "ru");
		
		String defaultLanguage = Locale.getDefault().getLanguage();
		if (langs.contains(defaultLanguage)) {
			return defaultLanguage;
		} else if (defaultLanguage.startsWith("zh")) {
			return "zh-Hans";
		} else {
			return "en";
		}
	}
	
	public int getBananaCount() {
		return bananaCount;
	}
	
	/**
	 * Saves the count with a synchronous commit and reports a change of 0, since the difference
	 * from the previous value is not known here.
	 */
	public void setBananaCount(int count) {
		log.d("setBananaCount");
		bananaCount = count;
		STSTApplication.getInstance().getSharedPreferences(AppSettings.AUTHENTICATION, Context.MODE_PRIVATE).edit()
			.putInt(AppSettings.DATA_BANANA_COUNT, bananaCount)
			.commit();
		if (bananaCountListener != null) {
			bananaCountListener.onCountChanged(bananaCount, 0);
		}
	}
	
	/**
	 * Unlike the one-argument version, this only updates memory and notifies the listener; nothing
	 * is written to preferences.
	 */
	public void setBananaCount(int count, int change) {
		log.d("setBananaCount with change");
		bananaCount = count;
		if (bananaCountListener != null) {
			bananaCountListener.onCountChanged(bananaCount, change);
		}
	}
	
	/**
	 * The listener receives the same object that was just stored.
	 */
	public void setStampList(StampList stampList) {
		this.stampList = stampList;
		if (stampListChangeListener != null) {
			stampListChangeListener.onChange(stampList);
		}
	}
	
	/**
	 * Does nothing beyond reading the token when none is stored, so a logged-out start leaves the
	 * user fields null.
	 */
	public void restoreState() {
		SharedPreferences mPrefs = STSTApplication.getInstance().getSharedPreferences(AppSettings.AUTHENTICATION, Activity.MODE_PRIVATE);
		
		AUTH_TOKEN = mPrefs.getString(AppSettings.AUTH_GAME_TOKEN, null);
		// Only restore user if the auth token exists
		if (AUTH_TOKEN != null) {
			USER_ID = mPrefs.getString(AppSettings.STST_USER_ID, null);
			restoreUser();
			// Try to load Stamps from file.
			ReadObjectFileTask readObjectTask = new ReadObjectFileTask(STSTApplication.getInstance(), "stamps");
			readObjectTask.setOnCompleteListener(new SayTheSameThingTask.OnCompleteListener<Object>() {
				
				@Override
				public void onComplete(Object result) {
					// Assigns the field directly instead of going through setStampList, so the
					// stamp list listener is not told about a list read from disk.
					stampList = (StampList) result;
					
				}
			});
			readObjectTask.execute();
		}
	}
	
	@SuppressLint("NewApi")
	private void loadStamps() {
		FetchStampsTask fetchStamps = new FetchStampsTask();
		fetchStamps.setOnCompleteListener(new SayTheSameThingTask.OnCompleteListener<StampList>() {
			
			@Override
			public void onComplete(StampList result) {
				// The list is published through setStampList first, so the listener sees it before
				// it is written to disk for the next start.
				setStampList(result);
				LogUtil.log("GameConstants created stampList from network. "+ stampList.size());
				saveStampListToDisk(result);
			}
		});
		// On Honeycomb and later, AsyncTask.execute runs tasks one after another, so the thread
		// pool lets this fetch run alongside other tasks such as the stamp file read.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			fetchStamps.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			fetchStamps.execute();
		}
	}
	
	/**
	 * Uses the name "stamps", which is the same name restoreState reads from.
	 */
	private void saveStampListToDisk(StampList result) {
		WriteObjectFileTask writeStampsTask = new WriteObjectFileTask(STSTApplication.getInstance(), result, "stamps");
		writeStampsTask.execute();
	}

	public void notifyNoNetwork() {
		Toast.makeText(STSTApplication.getInstance(), R.string.error_no_network, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Restore the user from storage, if it exists
	 * @return true if user was restored
	 */
	public boolean restoreUser() {
		SharedPreferences mPrefs = STSTApplication.getInstance().getSharedPreferences(AppSettings.AUTHENTICATION, Activity.MODE_PRIVATE);
		// Also set when no user id is stored, so the network code can be known without a user.
		loginNetwork = mPrefs.getInt(AppSettings.AUTH_NETWORK, LOGIN_NONE);
		if (loginNetwork == LOGIN_GPLUS) {
			// Make sure the Google+ client exists
			GPlusHandler.getInstance();
		}
		userId = mPrefs.getString(AppSettings.AUTH_USER_ID, null);
		userName = mPrefs.getString(AppSettings.AUTH_USER_NAME, null);
		userFirstName = mPrefs.getString(AppSettings.AUTH_USER_FIRST_NAME, null);
		userLastName = mPrefs.getString(AppSettings.AUTH_USER_LAST_NAME, null);
		userImageUrl = mPrefs.getString(AppSettings.AUTH_USER_IMAGE_URL, null);
		
		// currentUser is rebuilt only when both a name and an id are stored; Facebook users get
		// the network marker, and any other network gets the stored image URL, which may be null.
		if (userName != null && userId != null) {
			if (loginNetwork == LOGIN_FACEBOOK) 
				FacebookHandler.currentUser = new FriendData(userName, userId, SocialNetwork.FACEBOOK);
			else
				FacebookHandler.currentUser = new FriendData(userName, userId, userImageUrl);
		}
		
		// True whenever an id is stored, even if the name is missing and currentUser was not
		// rebuilt.
		return userId == null ? false : true;
	}
	
	/**
	 * Set and store the current Facebook user
	 * @param user
	 */
	public void setFbUser(GraphUser user) {
		// Neither userImageUrl nor the stored image URL key is touched here, so a value left from
		// an earlier Google+ login remains.
		userId = user.getId();
		userName = user.getName();
		userFirstName = user.getFirstName();
		userLastName = user.getLastName();
		FacebookHandler.currentUser = new FriendData(user.getName(), user.getId());
		
		SharedPreferences mPrefs = STSTApplication.getInstance().getSharedPreferences(AppSettings.AUTHENTICATION, Activity.MODE_PRIVATE);
    	SharedPreferences.Editor editor = mPrefs.edit();
    	editor.putString(AppSettings.AUTH_USER_NAME, user.getName());
    	editor.putString(AppSettings.AUTH_USER_FIRST_NAME, user.getFirstName());
    	editor.putString(AppSettings.AUTH_USER_LAST_NAME, user.getLastName());
    	editor.putString(AppSettings.AUTH_USER_ID, user.getId());
    	editor.putInt(AppSettings.AUTH_NETWORK, LOGIN_FACEBOOK);
    	editor.commit();
	}
	
	/**
	 * Create a FriendData object for the current Google+ User
	 * @param user
	 */
	public void setGPlusUser(Person user) {
		// Assumes the person has non-null name and image objects, since both are dereferenced
		// without checks.
		userId = user.getId();
		userName = user.getDisplayName();
		userFirstName = user.getName().getGivenName();
		userLastName = user.getName().getFamilyName();
		userImageUrl = user.getImage().getUrl();
		FacebookHandler.currentUser = new FriendData(userName, userId, userImageUrl);
		
		SharedPreferences mPrefs = STSTApplication.getInstance().getSharedPreferences(AppSettings.AUTHENTICATION, Activity.MODE_PRIVATE);
    	SharedPreferences.Editor editor = mPrefs.edit();
    	editor.putString(AppSettings.AUTH_USER_NAME, userName);
    	editor.putString(AppSettings.AUTH_USER_FIRST_NAME, userFirstName);
    	editor.putString(AppSettings.AUTH_USER_LAST_NAME, userLastName);
    	editor.putString(AppSettings.AUTH_USER_ID, userId);
    	// Storing LOGIN_GPLUS makes the next restoreUser create the GPlusHandler and rebuild
    	// currentUser with the image URL.
    	editor.putInt(AppSettings.AUTH_NETWORK, LOGIN_GPLUS);
    	editor.putString(AppSettings.AUTH_USER_IMAGE_URL, userImageUrl);
    	editor.commit();
	}
	
	/**
	 * Get the current user's id
	 * @return
	 */
	public String getUserId() {
		return userId;
	}
	
	/**
	 * The full name of the current user
	 * @return full name
	 */
	public String getUserName() {
		return userName;
	}
	
	/**
	 * The first name of the current user
	 * @return
	 */
	public String getUserFirstName() {
		return userFirstName;
	}
	
	/**
	 * The last name of the current user
	 * @return
	 */
	public String getUserLastName() {
		return userLastName;
	}
	
	/**
	 * The complete url to the user's image
	 * @return the URL or null
	 */
	public String getUserImageUrl() {
		return userImageUrl;
	}
	
	/**
	 * Logout the current user (remove shared preferences)
	 */
	public void logout() {
		// The banana count and stamp list are left as they are; only login, user and game data are
		// reset.
		AUTH_TOKEN = null;
		USER_ID = null;
		loginNetwork = LOGIN_NONE;
		userId = null;
		userName = null;
    	userFirstName = null;
    	userLastName = null;
    	userImageUrl = null;
    	SharedPreferences mPrefs = STSTApplication.getInstance().getSharedPreferences(AppSettings.AUTHENTICATION, Activity.MODE_PRIVATE);
    	SharedPreferences.Editor editor = mPrefs.edit();
    	editor.remove(AppSettings.AUTH_GAME_TOKEN);
    	editor.remove(AppSettings.STST_USER_ID);
    	editor.remove(AppSettings.AUTH_USER_NAME);
    	editor.remove(AppSettings.AUTH_USER_FIRST_NAME);
    	editor.remove(AppSettings.AUTH_USER_LAST_NAME);
    	editor.remove(AppSettings.AUTH_USER_ID);
    	editor.remove(AppSettings.AUTH_NETWORK);
    	editor.remove(AppSettings.AUTH_USER_IMAGE_URL);
    	editor.commit();
    	
    	// The friend collections are static fields on FacebookHandler, so every holder of those
    	// lists loses them.
    	currentGames = null;
    	previousGames = null;
    	solvedGames = null;
    	FacebookHandler.FRIEND_LIST = null;
		FacebookHandler.PLAYING_LIST = null;
		FacebookHandler.FRIEND_MAP = null;
		INVITED_GAMES = null;
		clearCaches();
	}
	
	/**
	 * Deletes every file in the app files directory whose name starts with "games_"; a failed
	 * delete is logged and the loop goes on to the next file.
	 */
	private void clearCaches() {
		File filesDir = STSTApplication.getInstance().getFilesDir();
		listFiles = filesDir.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith("games_");
			}
		});
		if (listFiles != null)
			for (File mFile : listFiles) {
				if (mFile.delete()) {
					log.d("cache file deleted");
				} else {
					log.e("error deleting cache file");
				}
			}
	}
	
	/**
	 * Display a message to the user
	 * @param msg
	 * @param position
	 */
	public void displayNotice(String msg, int position) {
		// The message is dropped when no listener is registered.
		if (noticeListener != null) {
			noticeListener.onNotice(msg, position);
		}
	}
	
	// ====================
	/**
	 * Get the current games list
	 * @return
	 */
	public List<GameInfo> getCurrentGames() {
		return currentGames;
	}
	
	/**
	 * Set the games list for fast reference
	 * @param games
	 */
	public void setCurrentGames(List<GameInfo> games) {
		this.currentGames = games;
	}
	
	public List<GameInfo> getPreviousGames() {
		return previousGames;
	}
	
	public void setPreviousGames(List<GameInfo> previousGames) {
		this.previousGames = previousGames;
	}
	
	public List<JSONObject> getSolvedGames() {
		return solvedGames;
	}
	
	public void setSolvedGames(List<JSONObject> solvedGames) {
		this.solvedGames = solvedGames;
	}
	
	/**
	 * Both counts are replaced together; they start at 0 and logout does not reset them.
	 */
	public void setTotalGames(int sGames, int wGames) {
		totalSayGames = sGames;
		totalWaitingGames = wGames;
	}
	
	public int getTotalSayGames() {
		return totalSayGames;
	}
	
	public int getTotalWaitingGames() {
		return totalWaitingGames;
	}
	
	public void setDeepLinkPartnerId(String partnerId) {
		this.deepLinkPartnerId = partnerId;
	}
	
	public String getDeepLinkPartnerId() {
		return deepLinkPartnerId;
	}
	
	public interface OnNoticeListener { 
		/**
		 * Notify the user of a general message
		 * @param msg
		 * @param position Where to display this message
		 */
		public void onNotice(String msg, int position); 
	}
	
	// ====================
		
	public interface OnBananaCountListener { 
		/**
		 * When banana count is changed, this will notify
		 * listeners
		 * @param count Current number of bananas. (Not the change)
		 * @param change Difference since previous banana count. ( 0 if unknown)
		 */
		public void onCountChanged(int count, int change); 
	}
	
	public interface OnStampListChangeListener {
		public void onChange(StampList newStampList); 
	}
}
