/*
 * Asks the game server for the latest guess of each friend in FacebookHandler.PLAYING_LIST and
 * writes it into the matching FriendData in FacebookHandler.FRIEND_MAP. The ids go out as one
 * comma-joined query value. Each returned entry sets that friend's last-played time, last guess
 * text and game-server id. GPlusFriendsTask in this document appends to PLAYING_LIST, so the
 * friends it adds are queried here only if it has run first. The result is true only when a 200
 * response was parsed to the end; every caught exception is printed and gives false.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import com.EvnoLin.SayTheSameThing.FacebookHandler;
import com.EvnoLin.SayTheSameThing.FriendData;
import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

public class FriendsLastPlayedTask extends SayTheSameThingTask<Void, Void, Boolean> {
	

	@Override
	protected Boolean doBackroundAction() {
		HttpClient httpclient = new DefaultHttpClient();
		
		//build the get from the list of current friends
		String fbUids = "";
		
		// Joins the ids with commas and no trailing separator, e.g. ids 11 and 22 give 11,22; an
		// empty list sends an empty fb_uids value.
		for(int i = 0; i < FacebookHandler.PLAYING_LIST.size(); i++){
			
			if(i == 0){
				fbUids += FacebookHandler.PLAYING_LIST.get(i).getId();
			}else{
				fbUids += "," + FacebookHandler.PLAYING_LIST.get(i).getId();
			}
				
			
		}
		
		try {

			HttpGet httpGet = new HttpGet(GameConstants.GAME_SERVER_URL + "/guesses.json?auth_token=" + 
					GameConstants.getInstance().AUTH_TOKEN + "&guess_type=lastguess&fb_uids=" + fbUids);

			HttpResponse serverResponse = httpclient.execute(httpGet);
			StatusLine statusLine = serverResponse.getStatusLine();
			// Any status other than 200 closes the response stream and throws, and the IOException
			// handler below turns that into a false result.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				serverResponse.getEntity().writeTo(out);
				out.close();
				String responseString = out.toString();
				System.out.println("Got friends last played response:" + responseString);

				JSONArray json = new JSONArray(responseString);

				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				
				for(int i = 0; i < json.length(); i++){
					
					// Each entry's user.fb_uid is looked up in FRIEND_MAP, and entries for unknown
					// uids are skipped. A missing key throws JSONException and ends the loop, so
					// friends updated before it keep their new values.
					FriendData fd = FacebookHandler.FRIEND_MAP.get(json.getJSONObject(i).getJSONObject("user").getString("fb_uid"));
					
					if(fd != null){
						
						fd.setLastPlayed(formatter.parse(json.getJSONObject(i).getString("timestamp")),
								json.getJSONObject(i).getString("last_guess_string"));
						fd.setGameServerId(json.getJSONObject(i).getJSONObject("user").getInt("id"));
					}
					
				}

				return true;

			} else {
				//Closes the connection.
				serverResponse.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());

			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onPostSuccess(Boolean result) {
		LogUtil.log("login success");
	}

	
}
