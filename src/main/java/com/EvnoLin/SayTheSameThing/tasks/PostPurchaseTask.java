/*
 * Reports a store purchase to the game server and takes the account's new banana count from its
 * reply. The base class runs doBackroundAction off the main thread; it posts the auth token,
 * product id and order id as a form, and parses the reply only when the status is 200.
 * onPostSuccess then runs on the main thread and stores the count in the shared GameConstants
 * instance. A thrown network or JSON error skips onPostSuccess and goes to the base class's
 * exception listener instead.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PostPurchaseTask extends SayTheSameThingTask<Void, Void, Integer> {

    private String mSKU;
    private String mOrderId;

    public PostPurchaseTask(String productId, String orderId) {
        mSKU = productId;
        mOrderId = orderId;
    }

    @Override
    protected Integer doBackroundAction() throws Exception {
        // Stays null unless the status is exactly 200, so any other status, 201 included, returns
        // null instead of throwing.
        Integer newBananaCount = null;
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(GameConstants.GAME_SERVER_URL + "/inapp_purchases.json");
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("auth_token", GameConstants.getInstance().AUTH_TOKEN));
        nvps.add(new BasicNameValuePair("google_product_id", mSKU));
        nvps.add(new BasicNameValuePair("google_order_id", mOrderId));
        httpPost.setEntity(new UrlEncodedFormEntity(nvps));

        HttpResponse serverResponse = httpclient.execute(httpPost);
        LogUtil.log("PostPurchaseTask serverResponse=" + serverResponse.toString());
        StatusLine statusLine = serverResponse.getStatusLine();
        LogUtil.log("PostPurchaseTask statusLine=" + statusLine);
        if(statusLine.getStatusCode() == 200){
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole body is buffered in memory before decoding, and out.toString() decodes it
            // with the platform default charset.
            serverResponse.getEntity().writeTo(out);
            out.close();
            String responseString = out.toString();
            LogUtil.log("Purchase response " + responseString);
            JSONObject json = new JSONObject(responseString);
            // getInt throws a JSONException when the key is missing, and the base class routes
            // that to the exception listener. For example, a body of {"new_banana_count": 12}
            // returns 12.
            newBananaCount = json.getInt("new_banana_count");
        }
        return newBananaCount;
    }

    @Override
    protected void onPostSuccess(Integer result) {
        // a non-200 response yields no count
        if (result != null) {
            GameConstants.getInstance().setBananaCount(result);
        }
    }

}
