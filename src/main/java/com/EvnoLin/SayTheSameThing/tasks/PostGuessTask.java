/*
 * Submits the player's guess for the current game by POSTing the auth token, guess, optional
 * backup guess and a random flag to /games/{GAME_ID}/guesses.json. The network call is timed in
 * the debug log. A 200, 201 or 302 response is parsed into GameData through
 * GameScreenTask.buildGameData and checked for a notice by NoticeUtil, and any banana_event
 * updates the banana count in GameConstants. Other statuses log the game and guess, then throw
 * StatusException. The parsed GameData is returned unless the task was cancelled meanwhile, in
 * which case null is returned.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import android.os.SystemClock;

import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.GameData;
import com.EvnoLin.SayTheSameThing.fragments.StatusException;
import com.EvnoLin.SayTheSameThing.util.LogUtil;
import com.EvnoLin.SayTheSameThing.util.NoticeUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * AsyncTask to add a guess
 */
public class PostGuessTask extends SayTheSameThingTask<String, Void, GameData> {
    /**
     * Tagged with the class name and used for the d() traces; static LogUtil calls are used
     * alongside it.
     */
    LogUtil log = new LogUtil(PostGuessTask.class.getSimpleName());  

	private String mGuess;
	/**
	 * Sent only when non-null, and only the two-string constructor sets it.
	 */
	private String mBackupGuess;
	/**
	 * Only the boolean constructor changes it; it is always sent, as 1 or 0.
	 */
	private boolean isRandom = false;
	/**
	 * Held in a field and set only from an accepted response.
	 */
	private GameData gameData;

	public PostGuessTask(String guess, boolean random) {
		super();
		this.mGuess = guess;
		this.isRandom = random;
	}

	public PostGuessTask(String guess, String backupGuess) {
		super();
		this.mGuess = guess;
		this.mBackupGuess = backupGuess;
	}

	public PostGuessTask(String guess) {
		super();
		this.mGuess = guess;
	}

	@Override
	protected GameData doBackroundAction() throws Exception {
		log.d("doBackgroundAction");
		final DefaultHttpClient httpclient = new DefaultHttpClient();
	    final HttpPost httpPost = new HttpPost(GameConstants.GAME_SERVER_URL + "/games/" + GameConstants.getInstance().GAME_ID + "/guesses.json");
	    final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("auth_token", GameConstants.getInstance().AUTH_TOKEN));
        nvps.add(new BasicNameValuePair("guess[guess]", mGuess));
        if (mBackupGuess != null) {
        	nvps.add(new BasicNameValuePair("guess[backup_guess]", mBackupGuess));
        }        
        nvps.add(new BasicNameValuePair("guess[is_random]", (isRandom ? "1" : "0")));
        httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

        // elapsedRealtime is monotonic, so the logged duration is unaffected by wall-clock
        // changes.
        long time = SystemClock.elapsedRealtime();
        log.d("network call execute");
        final  HttpResponse serverResponse = httpclient.execute(httpPost);
        log.d("network call complete. elapsed time=" + (SystemClock.elapsedRealtime() - time) + " milliseconds");
        final  StatusLine statusLine = serverResponse.getStatusLine();
        LogUtil.log("PostGuessTask statusLine=" + statusLine);
       	if (statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY || statusLine.getStatusCode() == HttpStatus.SC_CREATED) {
       		final ByteArrayOutputStream out = new ByteArrayOutputStream();
            serverResponse.getEntity().writeTo(out);
            out.close();
            final String responseString = out.toString();
	        LogUtil.log("Guess response "+ responseString);
            final JSONObject json = new JSONObject(responseString);
            // Game data is built before the notice and banana steps, so a parse failure here
            // throws before the count changes.
            gameData = GameScreenTask.buildGameData(json);
            NoticeUtil.parseForNotice(json);
            if (json.has("banana_event")) {
            	JSONObject event = json.getJSONObject("banana_event");
            	// Both fields are required once banana_event is present; a missing one throws
            	// after the game data has already been built.
            	int count = event.getInt("new_banana_count");
            	int changed = event.getInt("bananas_changed");
	        	GameConstants.getInstance().setBananaCount(count, changed);
            }
       	} else {
       		LogUtil.logE("PostGuessTask bad status " + statusLine.getStatusCode());
       		LogUtil.logE("PostGuessTask game id=" + GameConstants.getInstance().GAME_ID);
       		LogUtil.logE("PostGuessTask guess=" + mGuess);
       		// Any status outside 200, 201 and 302 ends the task here, after the game id and guess
       		// have been logged for diagnosis.
       		throw new StatusException();
       	}
	    // Cancellation is checked only after the response has been processed, so the banana update
	    // has already happened even when null is returned.
	    if (!isCancelled()) {
			LogUtil.log("PostGuessTask not cancelled");
	    	return gameData;
       } else {
			LogUtil.log("PostGuessTask cancelled");
			return null;
       }
	}

	@Override
	protected void onPostSuccess(GameData result) {
		log.d("onPostSuccess");
	}
	
}
