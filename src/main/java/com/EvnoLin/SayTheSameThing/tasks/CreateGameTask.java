/*
 * Creates a new game on the server in the background and reports the outcome as one integer.
 * Either constructor stores the partner and starting details, then doInBackground posts them as a
 * form to /games.json and reads the status field of the JSON reply. A game waiting for a partner
 * yields RESPONSE_WAITING, a game already in play yields its server id, and every caught failure
 * or unrecognised status yields RESPONSE_ERROR. The caller receives that value as the AsyncTask
 * result.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import android.os.AsyncTask;

import com.EvnoLin.SayTheSameThing.FriendData;
import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.data.SocialNetwork;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A positive result is a game id. RESPONSE_WAITING shares the value 0 with NO_GAME, so a zero
 * result means there is no game to open yet.
 */
public class CreateGameTask extends AsyncTask<Void, Void, Integer> {
	public static final int NO_GAME = 0;
	public static final int RESPONSE_WAITING = 0;
	public static final int RESPONSE_ERROR = -1;
	
	public static final String NO_GUESS = "";
	public static final FriendData RANDOM_PARTNER = null;
	
	public static final String NORMAL_GAME = "NORMAL";
	public static final String FRIENDMASH_GAME = "FRIEND_MASH";
	public static final String RANDOM_GAME = "RANDOM";
	
	private FriendData friendData;
	private String gameType;
	private int fromGameId;
	private String startGuess1;
	private String startGuess2;
	private String partnerId;

	public CreateGameTask(FriendData f, String gt, int fgId, String sg1, String sg2) {
		friendData = f;
		gameType = gt;
		fromGameId = fgId;
		startGuess1 = sg1;
		startGuess2 = sg2;
	}
	
	/**
	 * Targets a known server user id, which beats any friend data when a normal game picks its
	 * partner field. No prior game and empty start guesses are sent.
	 */
	public CreateGameTask(String uid, String gt) {
		partnerId = uid;
		gameType = gt;
		fromGameId = NO_GAME;
		startGuess1 = NO_GUESS;
		startGuess2 = NO_GUESS;
	}

	@Override
	protected Integer doInBackground(Void... nothing) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(GameConstants.GAME_SERVER_URL + "/games.json");
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		String partnerType;
		// Only RANDOM_GAME asks for a random partner; NORMAL and FRIEND_MASH games both post
		// "friend".
		if (gameType.equals(RANDOM_GAME)) {
			partnerType = "random";
		} else {
			partnerType = "friend";
		}
		try {
			nvps.add(new BasicNameValuePair("auth_token", GameConstants.getInstance().AUTH_TOKEN));
			nvps.add(new BasicNameValuePair("partner_type", partnerType));
			//For a normal game, the partner's details are needed
			if (gameType.equals(NORMAL_GAME)) {
				// Partner fields are tried in order: explicit user id, then the friend's game
				// server id if non-zero, then a Facebook or Google+ uid chosen by social network.
				// At most one partner field is added, and none if every check fails.
				if (partnerId != null) {
					nvps.add(new BasicNameValuePair("partner_user_id", partnerId));
				} else if (friendData.getGameServerId() != 0) {
					nvps.add(new BasicNameValuePair("partner_user_id", Integer.toString(friendData.getGameServerId())));
				} else if (friendData.getSocialNetwork() == SocialNetwork.FACEBOOK) {
					nvps.add(new BasicNameValuePair("partner_fb_uid", friendData.getId()));
				} else if (friendData.getSocialNetwork() == SocialNetwork.GOOGLE) {
					nvps.add(new BasicNameValuePair("partner_gplus_uid", friendData.getId()));
				}
			}
			// NO_GAME goes out as an empty string rather than "0". For example, fromGameId 17
			// sends "17", while 0 sends "".
			nvps.add(new BasicNameValuePair("from_game_id", (fromGameId == NO_GAME ? "" : Integer.toString(fromGameId))));
			nvps.add(new BasicNameValuePair("game[game_type]", gameType));
			nvps.add(new BasicNameValuePair("start_guess1", startGuess1));
			nvps.add(new BasicNameValuePair("start_guess2", startGuess2));
			
			httpPost.setEntity(new UrlEncodedFormEntity(nvps));
			HttpResponse serverResponse = httpclient.execute(httpPost);
			StatusLine statusLine = serverResponse.getStatusLine();
		    // Both 200 and 201 count as success; any other status takes the else branch.
		    if(statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_CREATED){
		        ByteArrayOutputStream out = new ByteArrayOutputStream();
		        serverResponse.getEntity().writeTo(out);
		        out.close();
		        String responseString = out.toString();
		        System.out.println("Got create game response:" + responseString);
		        JSONObject json = new JSONObject(responseString);
		        // A status value other than these two falls out of the if chain and ends at
		        // RESPONSE_ERROR.
		        if (json.getString("status").equals("WAITING_FOR_PARTNER")) {
		        	return RESPONSE_WAITING;
		        } else if (json.getString("status").equals("IN_PLAY")) {
		        	return json.getInt("id");
		        }
		    } else{
		        //Closes the connection.
		        serverResponse.getEntity().getContent().close();
		        // This IOException is caught below, so a non-success HTTP status also returns
		        // RESPONSE_ERROR, after the body stream has been closed.
		        throw new IOException(statusLine.getReasonPhrase());
		    }
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return RESPONSE_ERROR;
	}

}
