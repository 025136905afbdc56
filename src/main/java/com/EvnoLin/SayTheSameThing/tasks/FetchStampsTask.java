/*
 * Downloads the catalogue of available stamps and builds a StampList from the JSON reply.
 * doBackroundAction runs the GET, records the update time and custom stamp cost, then converts
 * each entry of available_stamps into a Stamp. Failures are signalled by throwing, which leaves
 * their handling to the SayTheSameThingTask base class.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import com.EvnoLin.SayTheSameThing.Stamp;
import com.EvnoLin.SayTheSameThing.StampList;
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

public class FetchStampsTask extends SayTheSameThingTask<Void, Void, StampList> {
	private static final LogUtil log = new LogUtil(FetchStampsTask.class.getSimpleName(), false);
	
	@Override
	protected StampList doBackroundAction() throws Exception {
		log.d("FetchStampsTask");
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(com.EvnoLin.SayTheSameThing.GameConstants.GAME_SERVER_URL + "/available_stamps.json");
		HttpResponse serverResponse = null;

		serverResponse = httpclient.execute(httpGet); 

		StatusLine statusLine = serverResponse.getStatusLine();
	    if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        serverResponse.getEntity().writeTo(out);
	        out.close();
	        String responseString = out.toString();
	        log.d(responseString);
	        
	        JSONObject json = new JSONObject(responseString);
	        StampList response = new StampList();
	        response.setUpdateTime(json.getString("updated_at"));
	        response.setCustomStampCost(json.getInt("custom_stamp_cost"));
	        JSONArray stamps = json.getJSONArray("available_stamps");
	        for (int j=0; j<stamps.length(); j++) {
	        	JSONObject stamp = stamps.getJSONObject(j);
	        	log.d("Stamp: " + stamp.toString());
	        	// A JSON null and an empty icon_url both become null, so a Stamp gets either a
	        	// non-empty string or null, never "".
	        	String iconUrl = null;
	        	if (!stamp.isNull("icon_url")) {
	        		iconUrl = stamp.getString("icon_url");
	        		if (iconUrl.equals("")) {
	        			iconUrl = null;
	        		}
	        	}
	        	String font = null;
	        	// Font and colour map JSON null to Java null; unlike the icon, an empty string is
	        	// kept as is.
	        	if (!stamp.isNull("font_postscript_name")) {
	        		font = stamp.getString("font_postscript_name");
	        	}
	        	String color = null;
	        	if (!stamp.isNull("hex_color")) {
	        		color = stamp.getString("hex_color");
	        	}
	        	// The argument order must match the Stamp constructor: banana cost, display order,
	        	// icon number, icon url, id, content, colour, font. Swapping any of the int
	        	// arguments would still compile.
	        	response.add(new Stamp(
	        			stamp.getInt("banana_cost"), 
	        			stamp.getInt("display_order"),
	        			stamp.getInt("icon_number"),
	        			iconUrl,
	        			stamp.getInt("id"),
	        			stamp.getString("stamp_content"),
	        			color,
	        			font));
	        }
	        
	        return response;
	    } else{
	        throw new StatusException();
	    }
	}

	@Override
	protected void onPostSuccess(StampList result) {
		
	}
}
