/*
 * Tells the server that the chat messages of the current game have been seen, with a PUT to that
 * game's json resource. It extends AsyncTask directly, so there is no network check or listener.
 * The reply is only printed, and any exception is printed and dropped. The game comes from
 * GameConstants.GAME_ID when the task runs, not from the Integer arguments, which the method does
 * not read.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import android.os.AsyncTask;

import com.EvnoLin.SayTheSameThing.GameConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class UpdateUnreadTask extends AsyncTask<Integer, Void, Void> {

    @Override
    protected Void doInBackground(Integer... params) {
        HttpClient httpclient = new DefaultHttpClient();
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        try {
            // GAME_ID is read when the task runs, so if the game changes between execute and run,
            // the request targets the new game.
            HttpPut httpPut = new HttpPut(GameConstants.GAME_SERVER_URL + "/games/" + GameConstants.getInstance().GAME_ID + ".json");
            nvps.add(new BasicNameValuePair("auth_token", GameConstants.getInstance().AUTH_TOKEN));
            // Sent as the string "true" in the form body.
            nvps.add(new BasicNameValuePair("chat_messages_seen", "true"));
            httpPut.setEntity(new UrlEncodedFormEntity(nvps));
            HttpResponse serverResponse = httpclient.execute(httpPut);
            StatusLine statusLine = serverResponse.getStatusLine();
            // Only 200 and 201 count as success; other statuses are neither logged nor reported.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_CREATED) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                serverResponse.getEntity().writeTo(out);
                out.close();
                String responseString = out.toString();
                System.out.println("Chat update : " + responseString);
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

}
