/*
 * Tells the game server that the current game is being finished manually by POSTing the auth token
 * to /games/{GAME_ID}/manual_finish.json, then asks the GameScreenActivity to resume updating. The
 * background work swallows every exception and only prints the body on a 200, 201 or 302, so the
 * screen restarts updating whether or not the request succeeded. The restart is skipped only when
 * the task is cancelled or the activity has been collected.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import android.os.AsyncTask;

import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.activities.GameScreenActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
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

/**
 * async task to set manual finish game status
 */
public class ManualFinishTask extends AsyncTask<String, Void, Void> {
    /**
     * Weak, so a destroyed activity can be garbage collected while the request runs.
     */
    private final WeakReference<GameScreenActivity> activityReference;

    public ManualFinishTask(GameScreenActivity activity) {
		this.activityReference = new WeakReference<GameScreenActivity>(activity);
	}

	@Override
    protected Void doInBackground(final String... params) {
        final HttpClient httpclient = new DefaultHttpClient();
        final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        final HttpPost httpPost;
        try {
             httpPost = new HttpPost(GameConstants.GAME_SERVER_URL + "/games/" + GameConstants.getInstance().GAME_ID + "/manual_finish.json");
             nvps.add(new BasicNameValuePair("auth_token",GameConstants.getInstance().AUTH_TOKEN));
             // No charset is passed here, unlike the login, chat and guess tasks, so HttpClient's
             // default form encoding applies.
             httpPost.setEntity(new UrlEncodedFormEntity(nvps));
             final HttpResponse serverResponse = httpclient.execute(httpPost);
             final StatusLine statusLine = serverResponse.getStatusLine();
             // 302 is accepted alongside 200 and 201; any other status falls through without a log
             // line.
             if (statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY || statusLine.getStatusCode() == HttpStatus.SC_CREATED) {
                 final ByteArrayOutputStream out = new ByteArrayOutputStream();
                 serverResponse.getEntity().writeTo(out);
                 out.close();
                 final String responseString = out.toString();
                 System.out.println("Manual response " + responseString);
             }
        } catch (ClientProtocolException e) {
             e.printStackTrace();
        } catch (IOException e) {
             e.printStackTrace();
        } catch (Exception e) {
             e.printStackTrace();
        }
        return null;
   }

   @Override
   protected void onPostExecute(Void result) {
     super.onPostExecute(result);
     // Resuming updates depends only on cancellation and the activity still existing, not on the
     // server's answer.
     if (!isCancelled()) {
  		GameScreenActivity gameScreen = activityReference.get();
  		if (gameScreen != null) {
  			gameScreen.startUpdating();
  		}
      }
   }
}
