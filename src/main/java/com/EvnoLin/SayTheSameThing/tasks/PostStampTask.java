/*
 * Sends a stamp chosen for one guess in a game to the server, then refreshes the game state and
 * the banana count from the reply. The url is built from the game id and guess number, and the
 * auth token and stamp text go as a UTF-8 form. A 200, 201 or 302 reply body is handed to
 * GameScreenTask.buildGameData. If the reply holds a banana_event, the new count and the change
 * are written to GameConstants from the background thread and the count is also returned, though
 * onPostSuccess does nothing with it.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.Stamp;
import com.EvnoLin.SayTheSameThing.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PostStampTask extends SayTheSameThingTask<Void, Void, Integer> {

    private String mGameId;
    private int mGuessId;
    private String mStamp;

    public PostStampTask(String gameId, int guessId, Stamp stamp) {
        mGameId = gameId;
        mGuessId = guessId;
        // Only the stamp's text is kept, so the Stamp is read once, at construction.
        mStamp = stamp.getText();
    }

    @Override
    protected Integer doBackroundAction() throws Exception {
        Integer bananaCount = null;
        HttpClient httpclient = new DefaultHttpClient();

        // For example, game "abc" and guess 3 give GAME_SERVER_URL +
        // "/games/abc/guesses/3/stamps.json"; the %d needs the int guess id.
        String url = String.format("%s/games/%s/guesses/%d/stamps.json", GameConstants.GAME_SERVER_URL, mGameId, mGuessId);
        LogUtil.log("PostStampTask url=" + url);
        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();

        nvps.add(new BasicNameValuePair("auth_token", GameConstants.getInstance().AUTH_TOKEN));
        nvps.add(new BasicNameValuePair("stamp", mStamp));
        // Naming UTF-8 makes the stamp text be encoded as UTF-8 in the form body.
        httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

        HttpResponse serverResponse = httpclient.execute(httpPost);
        StatusLine statusLine = serverResponse.getStatusLine();
        LogUtil.log("PostStampTask statusLine=" + statusLine);
        // A 302 counts as success here, and its body is parsed like the others.
        if (statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY
                || statusLine.getStatusCode() == HttpStatus.SC_CREATED) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            serverResponse.getEntity().writeTo(out);
            out.close();
            String responseString = out.toString();
            LogUtil.log("PostStampTask response " + responseString);
            JSONObject json = new JSONObject(responseString);
            LogUtil.log("PostStampTask Game data : " + responseString);
            // The game data is rebuilt before the banana event is looked at, so the game state
            // updates even when no banana_event key is present.
            GameScreenTask.buildGameData(json);
            if (json.has("banana_event")) {
                JSONObject bananaObj = json.getJSONObject("banana_event");
                int newBannanaCount = bananaObj.getInt("new_banana_count");
                int bannanaDiff = bananaObj.getInt("bananas_changed");
                // Both the new total and the difference reach GameConstants here, on the
                // background thread, not in onPostSuccess.
                GameConstants.getInstance().setBananaCount(newBannanaCount, bannanaDiff);
                bananaCount = bananaObj.getInt("new_banana_count");
            }
        }
        // Null when the status is not one of the three accepted codes or the reply has no
        // banana_event.
        return bananaCount;
    }

    @Override
    protected void onPostSuccess(Integer result) {
        // no op
    }

}
