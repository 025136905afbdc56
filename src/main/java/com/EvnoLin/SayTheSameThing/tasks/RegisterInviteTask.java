/*
 * Creates an invite game with a friend, named by a Facebook or Google+ id, and reports whether the
 * server accepted it. It posts the auth token, partner_type "invite" and at most one invited id to
 * games.json. A 200 or 201 reply whose JSON has no "error" key yields true; every other outcome, a
 * caught exception included, yields false. Because exceptions are handled here, request failures
 * do not reach the base class's exception listener, and callers read the result through the
 * complete listener.
 */
package com.EvnoLin.SayTheSameThing.tasks;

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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterInviteTask extends SayTheSameThingTask<Void, Void, Boolean> {

    /**
     * Either id may be null; the constructor stores both as given.
     */
    private String fb_uid = null;
    private String gplus_uid = null;

    public RegisterInviteTask(String fid, String gid){
        fb_uid = fid;
        gplus_uid = gid;
    }

    @Override
    protected Boolean doBackroundAction() throws Exception {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(GameConstants.GAME_SERVER_URL + "/games.json");
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("auth_token", GameConstants.getInstance().AUTH_TOKEN));
        nvps.add(new BasicNameValuePair("partner_type", "invite"));
        // The Facebook id wins when both are set; when both are null, no invited id is sent at
        // all.
        if(fb_uid != null) {
            nvps.add(new BasicNameValuePair("invited_fb_uid", fb_uid));
        } else if(gplus_uid != null) {
            nvps.add(new BasicNameValuePair("invited_gplus_uid", gplus_uid));
        }
        // Created before the try, so an encoding failure here propagates to the base class instead
        // of returning false.
        httpPost.setEntity(new UrlEncodedFormEntity(nvps));
        try {
            HttpResponse serverResponse = httpclient.execute(httpPost);
            StatusLine statusLine = serverResponse.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_CREATED) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                serverResponse.getEntity().writeTo(out);
                out.close();
                String responseString = out.toString();
                LogUtil.log("RegisterInvite response " + responseString);
                JSONObject response = new JSONObject(responseString);
                // Success depends only on whether the key is present: an "error" key with any
                // value gives false.
                if(response.has("error")){
                    return false;
                } else {
                    return true;
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached for statuses other than 200 or 201 and after each caught exception.
        return false;
    }

    @Override
    protected void onPostSuccess(Boolean result) {
        //no op
    }

}
