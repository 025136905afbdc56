/*
 * Posts a chat message for the current game by sending the auth token and message text as a UTF-8
 * form to /games/{GAME_ID}/chat_messages.json. The server replies with game state, which
 * GameScreenTask.buildGameData turns into the GameData returned as the task result. A status other
 * than 200, 201 or 302, or a body with an error field, throws StatusException instead.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.GameData;
import com.EvnoLin.SayTheSameThing.fragments.StatusException;
import com.EvnoLin.SayTheSameThing.util.LogUtil;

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
 * AsyncTask to add a chat
 */
public class PostChatTask extends SayTheSameThingTask<String, Void, GameData> {

	/**
	 * Fixed at construction and sent as chat_message[message], so each message needs its own task.
	 */
	private final String mComment;

	public PostChatTask(String comment) {
		super();
		mComment = comment;
	}

	@Override
	protected GameData doBackroundAction() throws Exception {
	    final DefaultHttpClient httpclient = new DefaultHttpClient();
	    final HttpPost httpPost = new HttpPost(GameConstants.GAME_SERVER_URL + "/games/" + GameConstants.getInstance().GAME_ID + "/chat_messages.json");
	    final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("auth_token", GameConstants.getInstance().AUTH_TOKEN));
        nvps.add(new BasicNameValuePair("chat_message[message]", mComment));
        // UTF-8 is stated so that non-ASCII chat text survives the form encoding.
        httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
        final  HttpResponse serverResponse = httpclient.execute(httpPost);
        final  StatusLine statusLine = serverResponse.getStatusLine();
       	// 302 is accepted like 200 and 201, and its body is parsed as JSON too.
       	if (statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY || statusLine.getStatusCode() == HttpStatus.SC_CREATED) {
       		final ByteArrayOutputStream out = new ByteArrayOutputStream();
            serverResponse.getEntity().writeTo(out);
            out.close();
            final String responseString = out.toString();
	        LogUtil.log("Chat message response "+ responseString);
            final JSONObject json = new JSONObject(responseString);
            // An error field turns even a 200 response into a failure, and it is checked before
            // any GameData is built.
            if (json.has("error")) {
                throw new StatusException();
            }
            return GameScreenTask.buildGameData(json);
       	}
       	// Reached only for statuses outside the three accepted ones.
       	throw new StatusException();
	}

	@Override
	protected void onPostSuccess(GameData result) {
	}

}
