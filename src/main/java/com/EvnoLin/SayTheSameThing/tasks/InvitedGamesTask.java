/*
 * Runs one GET for the user's invites with the shared auth token on a background thread. On HTTP
 * 200 it reads the whole body, parses it as a JSON array and replaces the static INVITED_GAMES
 * with it.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import android.os.AsyncTask;

import com.EvnoLin.SayTheSameThing.GameConstants;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;

/**
 * Loads the user's open invites into GameConstants.INVITED_GAMES as
 * [{"invited_game": {"invited_fb_uid", "invited_gplus_uid"}}]. The result is true on success.
 */
public class InvitedGamesTask extends AsyncTask<Void, Void, Boolean> {

	@Override
	protected Boolean doInBackground(Void... params) {
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse serverResponse = httpclient.execute(new HttpGet(GameConstants.GAME_SERVER_URL
					+ "/invited_games.json?auth_token=" + GameConstants.getInstance().AUTH_TOKEN));
			StatusLine statusLine = serverResponse.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				serverResponse.getEntity().writeTo(out);
				out.close();
				GameConstants.INVITED_GAMES = new JSONArray(out.toString());
				return true;
			}
			// Any other status leaves INVITED_GAMES unchanged; the body stream is closed before
			// returning false.
			serverResponse.getEntity().getContent().close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
