/*
 * Deletes the current game on the server in the background, then tells the game screen that
 * deletion is finished. doInBackground sends a DELETE for GameConstants' GAME_ID, carrying the
 * auth token in both the query string and a header, and only prints the reply body. onPostExecute
 * calls deleteComplete whether or not the request succeeded, provided the activity has not been
 * collected.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import android.os.AsyncTask;

import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.activities.GameScreenActivity;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class EndGameTask extends AsyncTask<Boolean, Void, Void> {
	private final WeakReference<GameScreenActivity> activityReference;
	
	public EndGameTask(GameScreenActivity activity) {
		this.activityReference = new WeakReference<GameScreenActivity>(activity);
	}

	@Override
	protected Void doInBackground(Boolean... params) {
		HttpClient httpclient = new DefaultHttpClient();
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		try {
			HttpDelete httpDelete = new HttpDelete(GameConstants.GAME_SERVER_URL + "/games/" + GameConstants.getInstance().GAME_ID + 
					".json?auth_token=" + GameConstants.getInstance().AUTH_TOKEN);
			nvps.add(new BasicNameValuePair("auth_token", GameConstants.getInstance().AUTH_TOKEN));
			httpDelete.setHeader("auth_token", GameConstants.getInstance().AUTH_TOKEN);
			HttpResponse serverResponse = httpclient.execute(httpDelete);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
	        serverResponse.getEntity().writeTo(out);
	        out.close();
	        String responseString = out.toString();
	        System.out.println("Delete response " + responseString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		GameScreenActivity gameScreen = activityReference.get();
		if (gameScreen == null) {
			return;
		}
        gameScreen.deleteComplete();
	}
}
