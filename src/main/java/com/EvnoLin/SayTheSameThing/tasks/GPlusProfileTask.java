/*
 * Fetches a profile over HTTP on a background thread and turns it into a larger image URL. The URL
 * passed to execute is kept in a field before the superclass's background step runs, and
 * doBackroundAction reads it from there.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Fetches a Google+ profile (execute with its URL) and returns its image URL at 200 pixels. A
 * failed fetch goes to the exception listener.
 */
public class GPlusProfileTask extends SayTheSameThingTask<String, Void, String> {

	private String mProfileUrl;

	@Override
	protected String doInBackground(String... params) {
		// Only the first parameter is used, and it must be stored before the super call.
		mProfileUrl = params[0];
		return super.doInBackground(params);
	}

	@Override
	protected String doBackroundAction() throws Exception {
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse serverResponse = httpclient.execute(new HttpGet(mProfileUrl));
		StatusLine statusLine = serverResponse.getStatusLine();
		if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
			// Closing the content releases the connection before the error is thrown.
			serverResponse.getEntity().getContent().close();
			throw new IOException(statusLine.getReasonPhrase());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		serverResponse.getEntity().writeTo(out);
		out.close();
		String imageUrl = new JSONObject(out.toString()).getJSONObject("image").getString("url");
		// For example, "…/photo.jpg?sz=50" becomes "…/photo.jpg?sz=200"; a URL without "sz=50"
		// comes back unchanged.
		return imageUrl.replace("sz=50", "sz=200");
	}

	@Override
	protected void onPostSuccess(String result) {
	}
}
