/*
 * Submits a player's guess for the current game as a Volley form POST, and turns the JSON reply
 * into GameData. The constructor fixes the target URL. Volley then calls getParams to build the
 * form body and parseNetworkResponse to convert the reply, and deliverResponse hands the result to
 * the caller's listener. The auth token and game id are read from the shared GameConstants
 * singleton.
 */
package com.EvnoLin.SayTheSameThing.requests;

import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.GameData;
import com.EvnoLin.SayTheSameThing.tasks.GameScreenTask;
import com.EvnoLin.SayTheSameThing.util.LogUtil;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostGuessRequest extends Request<GameData> {
	
	private static final LogUtil	log	= new LogUtil(PostGuessRequest.class.getSimpleName());
	
	private Response.Listener<GameData> mListener;
	private String mGuess;
	private String mBackupGuess;
	private boolean isRandom;
	
	/**
	 * Builds the form fields for the POST body. The backup guess is sent only when the two-guess
	 * constructor received a non-null value. is_random is always sent, as "1" for a random guess
	 * and "0" otherwise, so the first two constructors always send "0".
	 */
	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("auth_token", GameConstants.getInstance().AUTH_TOKEN);
		params.put("guess[guess]", mGuess);
		if (mBackupGuess != null) {
			params.put("guess[backup_guess]", mBackupGuess);
		}
		params.put("guess[is_random]", isRandom ? "1" : "0");
		return params;
	}

	public PostGuessRequest(String guess, Response.Listener<GameData> listener, Response.ErrorListener errorListener) {
		super(Method.POST, getGameUrl(), errorListener);
		mListener = listener;
		mGuess = guess;
	}
	
	public PostGuessRequest(String guess, String backupGuess, Response.Listener<GameData> listener, Response.ErrorListener errorListener) {
		super(Method.POST, getGameUrl(), errorListener);
		mListener = listener;
		mGuess = guess;
		mBackupGuess = backupGuess;
	}
	
	public PostGuessRequest(String guess, boolean random, Response.Listener<GameData> listener, Response.ErrorListener errorListener) {
		super(Method.POST, getGameUrl(), errorListener);
		mListener = listener;
		mGuess = guess;
		isRandom = random;
	}

	/**
	 * Decodes the body with the platform default charset, builds GameData through
	 * GameScreenTask.buildGameData, and attaches the request's cache entry. Malformed JSON becomes
	 * a ParseError, which Volley routes to the error listener instead of the success listener.
	 */
	@Override
	protected Response<GameData> parseNetworkResponse(NetworkResponse response) {
		log.d("parseNetworkResponse status=" + response.statusCode);
		String responseString = new String(response.data);
		log.d(responseString);
		Response result;
		try {
			JSONObject json = new JSONObject(responseString);
			GameData gameData = GameScreenTask.buildGameData(json);
			result = Response.success(gameData, getCacheEntry());
		} catch (JSONException e) {
			log.e("parseNetworkResponse", e);
			result = Response.error(new ParseError(e));
		}
		return result;
	}
	
	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError) {
		log.e("parseNetworkError");
		return super.parseNetworkError(volleyError);
	}

	@Override
	protected void deliverResponse(GameData response) {
		mListener.onResponse(response);
	}
	
	/**
	 * Evaluated once per constructor call, so the game id is fixed when the request is built and a
	 * later change to GAME_ID does not move it. For example, GAME_ID 42 gives GAME_SERVER_URL +
	 * "/games/42/guesses.json".
	 */
	private static String getGameUrl() {
		return GameConstants.GAME_SERVER_URL + "/games/" + GameConstants.getInstance().GAME_ID + "/guesses.json";
	}
}
