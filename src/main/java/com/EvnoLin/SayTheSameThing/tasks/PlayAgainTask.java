/*
 * Creates a new game from the results screen by POSTing the partner, game type, originating game
 * and two starting guesses to /games.json. It then reports the outcome and any server error
 * message to GameScreenActivity.newGameReady. The Integer result encodes the outcome: 0 while the
 * server is waiting for a partner, the new game id when play starts at once, and -1 otherwise. The
 * -1 case covers a server error, an unknown status, a response other than 200 or 201, or any
 * exception.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import android.os.AsyncTask;

import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.activities.GameScreenActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask to create a new game played from the game results screen
 */
public class PlayAgainTask extends AsyncTask<Void, Void, Integer> {
    /**
     * Sent as partner_user_id.
     */
    private int userId;
    private String gameType;
    /**
     * 0 means there is no source game; it is sent as an empty from_game_id.
     */
    private int fromGameId;
    private String startGuess1;
    private String startGuess2;
    /**
     * Filled only from the response's error field; it stays null when the failure comes from an
     * exception or a bad status.
     */
    private String errorMsg = null;
    /**
     * Weak, so the activity can be collected while the request is in flight.
     */
    private final WeakReference<GameScreenActivity> activityReference;
    
	public PlayAgainTask(GameScreenActivity activity, int uId, String gt, int fgId, String sg1, String sg2) {
		super();
        this.userId = uId;
        this.gameType = gt;
        this.fromGameId = fgId;
        this.startGuess1 = sg1;
        this.startGuess2 = sg2;
        this.activityReference = new WeakReference<GameScreenActivity>(activity);
	}

    @Override
    protected Integer doInBackground(final Void... params) {
        final HttpClient httpclient = new DefaultHttpClient();
        final HttpPost httpPost = new HttpPost(GameConstants.GAME_SERVER_URL + "/games.json");
        final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        String partnerType;
        // Only the exact, case-sensitive string RANDOM selects a random partner; any other game
        // type is sent as friend.
        if (gameType.equals("RANDOM")) {
			partnerType = "random";
		} else {
			partnerType = "friend";
		}
        try {
            nvps.add(new BasicNameValuePair("auth_token", GameConstants.getInstance().AUTH_TOKEN));
            nvps.add(new BasicNameValuePair("partner_type",partnerType));
            nvps.add(new BasicNameValuePair("partner_user_id",Integer.toString(userId)));
            // For example, fromGameId 0 sends from_game_id with an empty value, while 57 sends 57.
            nvps.add(new BasicNameValuePair("from_game_id", fromGameId == 0 ? "" : Integer.toString(fromGameId)));
            nvps.add(new BasicNameValuePair("game[game_type]",gameType));
            nvps.add(new BasicNameValuePair("start_guess1",startGuess1));
            nvps.add(new BasicNameValuePair("start_guess2",startGuess2));
            // No charset is given, so the guesses use HttpClient's default form encoding rather
            // than UTF-8.
            httpPost.setEntity(new UrlEncodedFormEntity(nvps));

            final HttpResponse serverResponse = httpclient.execute(httpPost);
            final StatusLine statusLine = serverResponse.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_CREATED) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                serverResponse.getEntity().writeTo(out);
                out.close();
                final String responseString = out.toString();
                System.out.println("Got create game response:" + responseString);
                final JSONObject json = new JSONObject(responseString);
                // An error field takes precedence over status, so it is checked before status is
                // read.
                if (json.has("error")) {
                	errorMsg = json.getString("error");
                     return -1;
                }
                final String status = json.getString("status");
                // WAITING_FOR_PARTNER maps to 0, telling the caller that no playable game id
                // exists yet.
                if (status.equals("WAITING_FOR_PARTNER")) {
                     return 0;
                }else if(status.equals("IN_PLAY")){
                     // IN_PLAY means the game started immediately, so the new game's id from the
                     // response is returned.
                     return json.getInt("id");
                } else {
                	// unknown status
	               	if (json.has("error")) {
	                   	errorMsg = json.getString("error");
	                }
	                return -1;
                }
            }else {
                serverResponse.getEntity().getContent().close();
                // A bad status is turned into an IOException so it reaches the shared catch
                // handling and the -1 result; the reason phrase is only printed.
                throw new IOException(statusLine.getReasonPhrase());
            }
        } catch (final UnsupportedEncodingException e) {
             e.printStackTrace();
        } catch (final ClientProtocolException e) {
             e.printStackTrace();
        } catch (final IOException e) {
             e.printStackTrace();
        } catch (final JSONException e) {
             e.printStackTrace();
        }  catch (Exception e) {
             e.printStackTrace();
        }
        // Reached only after an exception has been caught and printed.
        return -1;
   }

   @Override
   protected void onPostExecute(Integer result) {
     super.onPostExecute(result);
     // Skipped when the task is cancelled or the activity has been collected, so no callback
     // reaches a destroyed screen.
     if (!isCancelled()) {
  		GameScreenActivity gameScreen = activityReference.get();
  		if (gameScreen != null) {
  			gameScreen.newGameReady(result, errorMsg);
  		}
      }
   }
	
}
