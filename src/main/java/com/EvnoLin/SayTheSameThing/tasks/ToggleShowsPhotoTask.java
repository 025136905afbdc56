/*
 * Updates the current user's shows_photo_to_random setting on the server with a PUT to the user's
 * json resource. It extends AsyncTask directly, so it has no network check, no listeners and no
 * result. On success the reply is only logged, and failures are printed and dropped. The value
 * sent is the first Boolean passed to execute.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import android.os.AsyncTask;

import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.util.LogUtil;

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

public class ToggleShowsPhotoTask extends AsyncTask<Boolean, Void, Void> {

    @Override
    protected Void doInBackground(Boolean... params) {
        HttpClient httpclient = new DefaultHttpClient();
        // Calling execute with no argument, or with a null one, throws here, before the try.
        boolean showPhotos = params[0];
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        try {
            // The user id from GameConstants forms the path; id 42, for example, gives
            // GAME_SERVER_URL + "/users/42.json".
            HttpPut httpPut = new HttpPut(GameConstants.GAME_SERVER_URL + "/users/" + GameConstants.getInstance().USER_ID + ".json");
            nvps.add(new BasicNameValuePair("auth_token", GameConstants.getInstance().AUTH_TOKEN));
            // The bracketed name sends the flag as a nested user field, with true as "1" and false
            // as "0".
            nvps.add(new BasicNameValuePair("user[shows_photo_to_random]", showPhotos ? "1" : "0"));
            httpPut.setEntity(new UrlEncodedFormEntity(nvps));
            HttpResponse serverResponse = httpclient.execute(httpPut);
            StatusLine statusLine = serverResponse.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_CREATED) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                serverResponse.getEntity().writeTo(out);
                out.close();
                String responseString = out.toString();
                // The body is read only to be logged; nothing in it is parsed.
                LogUtil.log("Toggle shows photo update : " + responseString);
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
