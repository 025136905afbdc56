/*
 * Refreshes the home screen's game list from the server in the background, optionally after a
 * delay and optionally nudging one game first. doInBackground either PUTs a nudge to a single game
 * or GETs /games.json. It then parses the reply into gameList and into shared GameConstants state
 * through processJSONResponse. onPostExecute hands the list to the home activity if that activity
 * still exists, and a null list stands for failure. Stored login cookies and invite codes are
 * consumed by the request that uses them.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.EvnoLin.SayTheSameThing.AppSettings;
import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.GameInfo;
import com.EvnoLin.SayTheSameThing.activities.HomeScreenActivity;
import com.EvnoLin.SayTheSameThing.util.LogUtil;
import com.EvnoLin.SayTheSameThing.util.NoticeUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentGamesTask extends AsyncTask<Integer, Void, Void> {
	/**
	 * Held weakly so the background task does not keep a finished activity in memory.
	 */
	private final WeakReference<HomeScreenActivity> activityReference;
	private LogUtil log = new LogUtil(CurrentGamesTask.class.getSimpleName());
	
	/**
	 * Filled in doInBackground and read in onPostExecute; it is set to null on any error or
	 * non-success status.
	 */
	private List<GameInfo> gameList;
	private boolean restartRequired = false;
	
	private boolean allSay = false;
	private boolean allWaiting = false;
	private String nudgeGameId = null;
	
	/**
	 * allS and allW add the all_say and all_waiting query flags. A non-null nGameId turns the
	 * request into a nudge PUT for that game.
	 */
	public CurrentGamesTask(HomeScreenActivity ha, boolean allS, boolean allW, String nGameId) {
		this.activityReference = new WeakReference<HomeScreenActivity>(ha);
		gameList = new ArrayList<GameInfo>();
		allSay = allS;
		allWaiting = allW;
		nudgeGameId = nGameId;
	}

	@Override
	protected Void doInBackground(Integer... waitTime) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HomeScreenActivity homeActivity = activityReference.get();
		
		// The first argument is a delay in seconds; for example, 3 sleeps 3000 ms before the
		// request. Zero or a negative value skips the wait, and an interrupted sleep simply
		// proceeds.
		if (waitTime[0] > 0) {
			try {
				Thread.sleep(waitTime[0] * 1000);
			} catch (Exception e) {
				//swallow exception
			}
		}
		
		try {			
			HttpResponse response;
			StatusLine statusLine;
			// Both branches end in the same status check and parsing, so the nudge reply is read
			// as a game list too.
			if (nudgeGameId != null) {
				String url = GameConstants.GAME_SERVER_URL + "/games/" + nudgeGameId + ".json?nudge=true" +
						"&auth_token=" + GameConstants.getInstance().AUTH_TOKEN;
				if (allSay) {
					url = url + "&all_say=1";
				}
				if (allWaiting) {
					url = url + "&all_waiting=1";
				}
				HttpPut httpPut = new HttpPut(url);
				response = httpclient.execute(httpPut);
				statusLine = response.getStatusLine();
			} else {
				String url = GameConstants.GAME_SERVER_URL + "/games.json?auth_token=" + GameConstants.getInstance().AUTH_TOKEN;
				if (allSay) {
					url = url + "&all_say=1";
				}
				if (allWaiting) {
					url = url + "&all_waiting=1";
				}
				String inviteCodes = null;
				SharedPreferences settings = homeActivity.getSharedPreferences(AppSettings.SETTINGS, Context.MODE_PRIVATE);
                // Invite codes are removed from preferences before the request is sent. They are
                // therefore sent at most once, even if this request then fails.
                if (settings.contains(AppSettings.SETTING_INVITE_CODES)) {
                	inviteCodes = settings.getString(AppSettings.SETTING_INVITE_CODES, null);
                	SharedPreferences.Editor settingsEditor = settings.edit();
                	settingsEditor.remove(AppSettings.SETTING_INVITE_CODES);
                	settingsEditor.commit();
                }
                if (inviteCodes != null) {
                	url = url + "&invite_codes=" + inviteCodes;
                }
                // Saved login cookies are applied only to the list GET, never to the nudge PUT.
                if (GameConstants.LOGIN_COOKIES != null) {
                	httpclient.setCookieStore(GameConstants.LOGIN_COOKIES);
                }
				HttpGet httpGet = new HttpGet(url);
				response = httpclient.execute(httpGet);
				statusLine = response.getStatusLine();
			}
			// Cleared after either branch, so saved cookies serve a single request.
			if (GameConstants.LOGIN_COOKIES != null) {
				GameConstants.LOGIN_COOKIES = null;
			}
		    // A 302 is treated like a 200, and its body is parsed as the game list.
		    if(statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
		        ByteArrayOutputStream out = new ByteArrayOutputStream();
		        response.getEntity().writeTo(out);
		        out.close();
		        String responseString = out.toString();
		        log.d("Got games: " + responseString);
		        JSONObject json = new JSONObject(responseString);
		        NoticeUtil.parseForNotice(json);
		        processJSONResponse(json, gameList);
		    } else {
		    	// A 401 nulls the list and calls the activity's logout before onPostExecute runs.
		    	if(statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
		    		//We got a 401 from the server. User must re-login.
		    		gameList = null;
		    		restartRequired = false;
			        //Closes the connection.
			        response.getEntity().getContent().close();
			        homeActivity.logout();
		    	} else {
					gameList = null;
				}
		    }
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			gameList = null;
		} catch (IOException e) {
			e.printStackTrace();
			gameList = null;
		} catch (JSONException e) {
			e.printStackTrace();
			gameList = null;
		} catch (Exception e) {
			e.printStackTrace();
			gameList = null;
		}
	    
		return null;
	}
	
	/**
	 * Public and static so any caller can parse the same payload. It writes bananas, the celebrity
	 * label, solved games and game totals into the GameConstants singleton, and appends say games
	 * before waiting games to gList. Any exception stops parsing at that point, keeps entries and
	 * settings already written, and is not rethrown.
	 */
	public static void processJSONResponse(JSONObject json, List<GameInfo> gList) {
		try {
			GameConstants.getInstance().setBananaCount(json.getInt("bananas"));
			
			if (json.has("celebrity_game_label")) {
				GameConstants.getInstance().CELEBRITY_GAME_LABEL = json.getString("celebrity_game_label");
			}

			// A reply without solved_games clears the stored solved games by setting them to null.
			if (json.has("solved_games")) {
				ArrayList<JSONObject> solved = new ArrayList<JSONObject>();
				for (int s=0; s<json.getJSONArray("solved_games").length(); s++) {
					solved.add(json.getJSONArray("solved_games").getJSONObject(s));
				}
				GameConstants.getInstance().setSolvedGames(solved);
			} else {
				GameConstants.getInstance().setSolvedGames(null);
			}
			JSONArray gamesJSON = json.getJSONArray("say_games");
			if (gamesJSON.length() > 0) {
				for (int i=0; i<gamesJSON.length(); i++) {
			        gList.add(extractInfo(gamesJSON.getJSONObject(i).getJSONObject("say_game"), false));
				}
			}
			gamesJSON = json.getJSONArray("waiting_games");
			if (gamesJSON.length() > 0) {
				for (int i=0; i<gamesJSON.length(); i++) {
			        gList.add(extractInfo(gamesJSON.getJSONObject(i).getJSONObject("waiting_game"), true));
				}
			}
			GameConstants.getInstance().setTotalGames(json.getInt("say_games_count"), json.getInt("waiting_games_count"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds one GameInfo from a say_game or waiting_game object, where waiting selects WAITING
	 * over IN_PLAY. On a JSON error it returns null, which processJSONResponse appends unchanged.
	 */
	private static GameInfo extractInfo(JSONObject object, boolean waiting) {
		GameInfo info = null;
		JSONObject last;
		try {
			info = new GameInfo(object.getInt("id"));
			info.setNumberOfRounds(object.getInt("complete_rounds"));
			JSONObject partner = object.getJSONObject("other_user");
			info.setPartnerId(partner.getInt("id"));
			info.setPartnerData(partner.optString("fb_uid", null), partner.optString("gplus_uid", null), partner.getString("display_name"), partner.getBoolean("shows_photo_to_random"));
			last = object.getJSONObject("last_round_guesses");
			info.setNudgeAllowed(object.getBoolean("nudge_allowed"));
			info.setIsRandomPartner(object.getBoolean("is_random_partner"));
	        // A last_round_guesses object with no "you" key marks the game as having no previous
	        // round.
	        if (last.has("you")) {
	        	info.setPrevious(last.getString("you"), last.getString("partner"));
	        } else {
	        	info.hasPreviousRound = false;
	        }
	        // 2 = waiting for the partner, 1 = our turn
	        if (waiting) {
	        	info.setStatus(GameInfo.WAITING);
	        } else {
	        	info.setStatus(GameInfo.IN_PLAY);
	        }
		} catch (JSONException e) {
			e.printStackTrace();
			info = null;
		}
		return info;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		HomeScreenActivity homeActivity = activityReference.get();
		if (homeActivity == null) {
			return;
		}
		if (restartRequired) {
			homeActivity.startUpdating();
		} else {
			homeActivity.getGames(gameList);
	        homeActivity.updateComplete();
		}
	}

}
