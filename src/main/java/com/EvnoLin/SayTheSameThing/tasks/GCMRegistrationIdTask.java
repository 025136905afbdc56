/*
 * Registers or unregisters this device's GCM registration id with the game server for the current
 * user. The constructor copies the registration id, auth token and user id when the task is
 * created. doInBackground then sends them in a single PUT whose query parameter name depends on
 * the add flag. Nothing is sent when GCM is disabled, since the id then stays null.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.EvnoLin.SayTheSameThing.GCMHandler;
import com.EvnoLin.SayTheSameThing.GameConstants;
import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;

public class GCMRegistrationIdTask extends AsyncTask<Void, Void, Void> {
	
	private String gcmRegId = null;
	private String authToken = null;
	private String userId = null;
	private boolean isAdding;

	public GCMRegistrationIdTask(Context context, boolean add) {
		isAdding = add; 
		
		//get GCM Registration Id from GCMRegistrar if GCM is enabled
		if( GCMHandler.isGcmEnabled() ){
			gcmRegId = GCMRegistrar.getRegistrationId(context);
		}
		authToken = GameConstants.getInstance().AUTH_TOKEN;
		userId = GameConstants.getInstance().USER_ID;

	}

	@Override
	protected Void doInBackground(Void... params) {
		HttpClient httpclient = new DefaultHttpClient();
		if( gcmRegId != null ){
			try{
				
				// true selects add_gcm_registration_id and false selects
				// remove_gcm_registration_id; the id is placed in the URL as it is.
				String paramName = isAdding ? "add_gcm_registration_id" : "remove_gcm_registration_id";
				HttpPut httpPut = new HttpPut(GameConstants.GAME_SERVER_URL + "/users/" + 
						userId + ".json?" + 
						"auth_token=" + authToken + "&" + 
						paramName +"=" + gcmRegId );

				HttpResponse serverResponse = httpclient.execute(httpPut);
				StatusLine statusLine = serverResponse.getStatusLine();
				// Both 200 and 201 count as success and only print the body. Other statuses are
				// ignored without error, and the task always returns null.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_CREATED) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					serverResponse.getEntity().writeTo(out);
					out.close();
					String responseString = out.toString();
					System.out.println("Chat update : " + responseString );
				}
			}catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
