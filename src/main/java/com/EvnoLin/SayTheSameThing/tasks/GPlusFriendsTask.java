/*
 * Finds which of the user's friends also play by sending every id in FacebookHandler.FRIEND_LIST
 * to the game server's users query with gplus_friends=true. Each returned user whose gplus_uid is
 * a key in FacebookHandler.FRIEND_MAP is marked as having the game and given its server id. That
 * friend is then appended to FacebookHandler.PLAYING_LIST, the list FriendsLastPlayedTask reads.
 * Returns true only when a 200 response was fully parsed; every caught exception is printed and
 * returns false.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import com.EvnoLin.SayTheSameThing.FacebookHandler;
import com.EvnoLin.SayTheSameThing.FriendData;
import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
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

public class GPlusFriendsTask extends SayTheSameThingTask<Void, Void, Boolean> {
	

	@Override
	protected Boolean doBackroundAction() {
		HttpClient httpclient = new DefaultHttpClient();
		
		//build the get from the list of current friends
		String gpUids = "";
		
		// Comma-joins the ids in list order, e.g. a, b and c become a,b,c.
		for(int i = 0; i < FacebookHandler.FRIEND_LIST.size(); i++){
			
			if(i == 0){
				gpUids += FacebookHandler.FRIEND_LIST.get(i).getId();
			}else{
				gpUids += "," + FacebookHandler.FRIEND_LIST.get(i).getId();
			}
			
		}
		
		try {

			HttpGet httpGet = new HttpGet(GameConstants.GAME_SERVER_URL + "/users.json?auth_token=" + 
					GameConstants.getInstance().AUTH_TOKEN + "&gplus_friends=true&gplus_uids=" + gpUids);

			HttpResponse serverResponse = httpclient.execute(httpGet);
			StatusLine statusLine = serverResponse.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				serverResponse.getEntity().writeTo(out);
				out.close();
				String responseString = out.toString();
				System.out.println("Got Google+ friends response:" + responseString);

				JSONArray json = new JSONArray(responseString);

				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-mm-dd HH:mm:ss");
				
				for(int i = 0; i < json.length(); i++){
					
					// Returned users not found in FRIEND_MAP are skipped. PLAYING_LIST is neither
					// cleared nor checked for an existing entry here, so a repeated run appends
					// the same friend again.
					FriendData fd = FacebookHandler.FRIEND_MAP.get(json.getJSONObject(i).getString("gplus_uid"));
					
					if(fd != null){
						fd.setHasGame(true);
						fd.setGameServerId(json.getJSONObject(i).getInt("id"));
						FacebookHandler.PLAYING_LIST.add(fd);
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
