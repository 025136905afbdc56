/*
 * Asks the server to buy an in-game product by its internal id and returns the server's JSON
 * reply. It posts the auth token and product id as a form to the same purchase endpoint that
 * PostPurchaseTask uses, but sends internal_product_id instead of store ids. Errors in the request
 * are caught and printed here and yield null, so they do not reach the base class's exception
 * listener. onPostSuccess does nothing, so callers read the reply through the complete listener.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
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

public class PurchaseInternalProductTask extends SayTheSameThingTask<Void, Void, JSONObject> {

    private String productId;

    public PurchaseInternalProductTask(String id){
        productId = id;
    }

    @Override
    protected JSONObject doBackroundAction() throws Exception {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(GameConstants.GAME_SERVER_URL + "/inapp_purchases.json");
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("auth_token", GameConstants.getInstance().AUTH_TOKEN));
        nvps.add(new BasicNameValuePair("internal_product_id", productId));
        // Building the form entity sits outside the try, so an encoding exception here still
        // propagates to the base class.
        httpPost.setEntity(new UrlEncodedFormEntity(nvps));
        try {
            HttpResponse serverResponse = httpclient.execute(httpPost);
            StatusLine statusLine = serverResponse.getStatusLine();
            // Only a 200 returns the parsed body; any other status falls through to null.
            if (statusLine.getStatusCode() == 200) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                serverResponse.getEntity().writeTo(out);
                out.close();
                String responseString = out.toString();
                LogUtil.log("PurchaseInternalProduct response " + responseString);
                return new JSONObject(responseString);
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
        return null;
    }

    @Override
    protected void onPostSuccess(JSONObject result) {
    }

}
