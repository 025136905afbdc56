/*
 * Fetches the in-app store catalogue from the game server with a GET of /inapp_products.json and
 * turns the returned JSON array into an array of ProductList, one per top-level entry. Each list
 * is filled with Product objects built from that entry's nested inapp_products array. A non-200
 * status raises StatusException, and an empty JSON array yields null rather than an empty array.
 * onPostSuccess only logs.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import com.EvnoLin.SayTheSameThing.Product;
import com.EvnoLin.SayTheSameThing.ProductList;
import com.EvnoLin.SayTheSameThing.fragments.StatusException;
import com.EvnoLin.SayTheSameThing.util.LogUtil;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetStoreItemsTask extends SayTheSameThingTask<String, Void, ProductList[]> {

	@Override
	protected ProductList[] doBackroundAction() throws Exception {
		LogUtil.log("GetStoreItemsTask");
		HttpClient httpclient  = new DefaultHttpClient();
		// Stays null unless the response array has at least one entry, so callers must accept null
		// as well as an array.
		ProductList[] response = null;
		HttpGet httpGet = new HttpGet(com.EvnoLin.SayTheSameThing.GameConstants.GAME_SERVER_URL + "/inapp_products.json");
        LogUtil.log("httpPost=" + httpGet.toString());
        final HttpResponse serverResponse = httpclient.execute(httpGet);
        final StatusLine statusLine = serverResponse.getStatusLine();
        LogUtil.log("Server response=" + statusLine);
        if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
            // The whole body is buffered in memory and decoded with the platform default charset
            // before parsing.
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            serverResponse.getEntity().writeTo(out);
            out.close();
            final String responseString = out.toString();
            LogUtil.log(responseString);
            JSONArray json = new JSONArray(responseString);
            if (json.length() > 0) {
            	// The result is sized to the top-level entries, so response[i] lines up with JSON
            	// index i; two lists in the JSON give a two-element array.
            	response = new ProductList[json.length()];
            	for (int i=0;i<json.length();i++) {
            		JSONObject productList = json.getJSONObject(i);
            		response[i] = new ProductList(productList.getString("name"));
            		JSONArray products = productList.getJSONArray("inapp_products");
            		for (int j=0;j<products.length();j++) {
                		JSONObject product = products.getJSONObject(j);
                		// Each array element wraps the product fields in an inapp_product object,
                		// so one level is unwrapped before any field is read.
                		product = product.getJSONObject("inapp_product");
                		LogUtil.log("Product: " + product.toString());
                		// these values may be null
                		String product_id = null;
                		// isNull is true both for an absent key and for JSON null, so either case
                		// leaves the id null instead of throwing.
                		if (!product.isNull("google_product_id")) {
                			product_id = product.getString("google_product_id");
                		}
                		String description = null;
                		if (!product.isNull("description")) {
                			description = product.getString("description");
                		}
                		// The remaining fields use strict getters, so a missing or mistyped id,
                		// name, price, icon number, flag or banana_price throws JSONException and
                		// aborts the whole load.
                		response[i].add(new Product(product.getInt("id"), product_id, product.getString("name"), description, product.getInt("usd_price"), product.getInt("product_icon_number"), product.getBoolean("is_v4vc"), product.getBoolean("internal_product"), product.getInt("banana_price")));
            		}
            	}
            }
        } else {
        	// Any status other than 200, redirects included, is treated as failure.
        	throw new StatusException();
        }
        return response;
	}

	@Override
	protected void onPostSuccess(ProductList[] result) {
		LogUtil.log("onPostSuccess");
	}

}
