/*
 * Loads one game from the game server, turns its JSON into a GameData with rounds, partner, status
 * and chat, and hands it to GameScreenActivity. doInBackground optionally waits, fetches the game
 * named by GameConstants GAME_ID, and stores the result in gameData, which onPostExecute reads on
 * the UI thread. buildGameData is static and also caches each parsed game to a private file. It
 * calls buildChatData, which orders messages newest first and passes them to sortChatData, which
 * groups them by round with a header for each completed round. The activity is held weakly, so a
 * pending task does not keep it alive.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.SparseArray;

import com.EvnoLin.SayTheSameThing.ChatData;
import com.EvnoLin.SayTheSameThing.CompletedRound;
import com.EvnoLin.SayTheSameThing.FriendData;
import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.GameData;
import com.EvnoLin.SayTheSameThing.STSTApplication;
import com.EvnoLin.SayTheSameThing.Stamp;
import com.EvnoLin.SayTheSameThing.StampList;
import com.EvnoLin.SayTheSameThing.UserData;
import com.EvnoLin.SayTheSameThing.activities.GameScreenActivity;
import com.EvnoLin.SayTheSameThing.data.SocialNetwork;
import com.EvnoLin.SayTheSameThing.util.LogUtil;
import com.EvnoLin.SayTheSameThing.util.NoticeUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the current game's data for GameScreenActivity
 *
 */
public class GameScreenTask extends AsyncTask<Integer, Void, Void>{

	private static LogUtil log = new LogUtil(GameScreenTask.class.getSimpleName(), true);

	/**
	 * Set on the background thread and read in onPostExecute; it stays null when the request or
	 * parsing fails.
	 */
	private GameData gameData = null;
	private final WeakReference<GameScreenActivity> activityReference;

	public GameScreenTask (GameScreenActivity activity) {
		activityReference = new WeakReference<GameScreenActivity>(activity);
	}

	@Override
	protected Void doInBackground(Integer... params) {
		log.d("doInBackground");
        HttpClient httpclient = new DefaultHttpClient();
        // params[0] is a delay in seconds and must be present, since it is read outside any try;
        // e.g. 3 sleeps 3000 ms before the request. Zero or a negative value skips the wait, and
        // an interrupted sleep just goes on.
        if (params[0] > 0) {
            try {
                Thread.sleep(params[0]*1000);
            } catch (Exception e) {
                //Do nothing
            }
        }
		try {
			long startTime = SystemClock.elapsedRealtime();
			log.d("network call execute");
			HttpResponse response =
					httpclient.execute(new HttpGet(GameConstants.GAME_SERVER_URL + "/games/" +
							GameConstants.getInstance().GAME_ID + ".json?auth_token=" +
							GameConstants.getInstance().AUTH_TOKEN));

			log.d("network call complete. elapsed time=" + (SystemClock.elapsedRealtime() - startTime) + " milliseconds");

			StatusLine statusLine = response.getStatusLine();
			// Only a 200 response is parsed; any other status leaves gameData null without an
			// error.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK){
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				String responseString = out.toString();

				log.d("Game data : "+responseString);

				JSONObject json = new JSONObject(responseString);
				gameData = buildGameData(json);
				NoticeUtil.parseForNotice(json);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		log.d("onPostExecute");

			// A cancelled task delivers nothing. Otherwise updateComplete runs whether or not new
			// data arrived.
			if (!this.isCancelled()) {

				GameScreenActivity gameScreen = activityReference.get();
			if (gameScreen == null) return;

			if (gameData != null) {
				gameScreen.setGames(gameData);
			}

			gameScreen.updateComplete();

			}
	}

	/**
	 * Returns null if any required key is missing or has the wrong type, since a JSONException
	 * discards the partly built GameData. On success it also serializes the result to the private
	 * file games_<GAME_ID>, named by the current GameConstants GAME_ID rather than by anything in
	 * json.
	 */
	public static GameData buildGameData(JSONObject json) {
		log.d("buildGameData");
		List<CompletedRound> roundList = new ArrayList<CompletedRound>();
		GameData gd;
		try {
			int status = 0;
			gd = new GameData();
			int complete = json.getInt("complete_rounds");
			gd.setCompletedRounds(complete);
			JSONArray completeRounds = json.getJSONArray("completed_rounds");
			gd.setIsRandomPartner(json.getBoolean("is_random_partner"));
			JSONObject other_user = json.getJSONObject("other_user");
			// Holds one slot per completed round, indexed by round number minus one, so every
			// round value must be between 1 and complete_rounds.
			CompletedRound[] roundSort = new CompletedRound[complete]; 
			UserData ud = null;

			ud = new UserData(other_user.getString("display_name"), other_user.getInt("id"));


			FriendData partner = null;
			LogUtil.log("otheruserFbUid: " + other_user.optString("fb_uid"));
			LogUtil.log("otherusergplusUid: " + other_user.optString("gplus_uid"));
			// The partner source is tried in the order Facebook, Google+, Game Center. A key
			// counts only if it is present and not the text null, which is how a JSON null reads
			// through getString.
			if(other_user.has("fb_uid") && !other_user.getString("fb_uid").equals("null"))
			{
				LogUtil.log("FACEBOOK!!!!");
				ud.setFbId(other_user.getString("fb_uid"));
				partner = new FriendData(ud.getFullName(), ud.getFbId(), SocialNetwork.FACEBOOK);
			} else if(other_user.has("gplus_uid") && !other_user.getString("gplus_uid").equals("null"))
			{
				LogUtil.log("GPLUS!!!!");
				ud.setGplusId(other_user.getString("gplus_uid"));
				HttpClient httpclient = new DefaultHttpClient();
				String profileUrl = "https://www.googleapis.com/plus/v1/people/" + ud.getGplusId() +
						"?key=YOUR_GOOGLE_API_KEY";

				try {

					HttpGet httpGet = new HttpGet(profileUrl);

					HttpResponse serverResponse = httpclient.execute(httpGet);
					StatusLine statusLine = serverResponse.getStatusLine();
					if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						serverResponse.getEntity().writeTo(out);
						out.close();
						String responseString = out.toString();
						System.out.println("Got Google+ friend profile:" + responseString);

						JSONObject jsonProfile = new JSONObject(responseString);

						String imageUrl = jsonProfile.getJSONObject("image").getString("url");
						// Asks for a larger picture by rewriting the size parameter from 50 to
						// 200; a URL without sz=50 is left unchanged.
						imageUrl = imageUrl.replace("sz=50", "sz=200");

						partner = new FriendData(ud.getFullName(), ud.getGplusId(), imageUrl);

					} else {
						//Closes the connection.
						serverResponse.getEntity().getContent().close();
						throw new IOException(statusLine.getReasonPhrase());

					}

				}catch(Exception e){
					e.printStackTrace();

					// Any failure of the profile lookup, including a non-200 status, still yields
					// a partner, built with SocialNetwork.GOOGLE instead of an image URL.
					partner = new FriendData(ud.getFullName(), ud.getGplusId(), SocialNetwork.GOOGLE);
				}

			} else if(other_user.has("gamecenter_uid") && !other_user.getString("gamecenter_uid").equals("null"))
			{
				LogUtil.log("Gamecenter user. !!!?");
				partner = new FriendData(ud.getFullName(), other_user.getString("gamecenter_uid"), SocialNetwork.GAMECENTER);
			}

			partner.setGameServerId(ud.getId());
			partner.setDoesShowPhotoToRandomPartner(other_user.getBoolean("shows_photo_to_random"));
			gd.setPartner(partner);
			CompletedRound tempRoundHolder;
			for(int i = 0; i < completeRounds.length(); i++){
				JSONObject tempRound = completeRounds.getJSONObject(i).getJSONObject("completed_round");
				int round = tempRound.getInt("round");
				// A round has one entry per player. The second entry for a round reuses the
				// CompletedRound the first one created, e.g. entries for round 2 from each user
				// fill one object at roundSort[1].
				if(roundSort[round-1] == null){
					tempRoundHolder = new CompletedRound(round);
				}else
				{
					tempRoundHolder = roundSort[round-1];
				}




				int currentId = tempRound.getInt("user_id");

				StampList stampList = null;

				if (tempRound.has("stamps")) {

					stampList = new StampList();
					JSONArray stamps = tempRound.getJSONArray("stamps");
					for (int x = 0; x < stamps.length(); x++) {
						JSONObject stamp = stamps.getJSONObject(x).getJSONObject("stamp");
						int position = stamp.getInt("position");
						int icon = stamp.getInt("icon_number");
						String stampString = stamp.getString("stamp");
						String fpn = null;
						if (!stamp.isNull("font_postscript_name")) {
							fpn = stamp.getString("font_postscript_name");
						}
						String hex = null;
						if (!stamp.isNull("hex_color")) {
							hex = stamp.getString("hex_color");
						}
						stampList.add(new Stamp(position, icon, stampString, hex, fpn));
					}
				}
				// Entries whose user_id is the other user's id fill the partner side; every other
				// id fills the local user's side.
				if(currentId == ud.getId()){
					tempRoundHolder.setPartner(currentId, tempRound.getString("guess"));
					tempRoundHolder.setPartnerGuessId(tempRound.getInt("id"));
					tempRoundHolder.setPartnerStampList(stampList);
				}else{
					tempRoundHolder.setUser(currentId, tempRound.getString("guess"));
					tempRoundHolder.setUserGuessId(tempRound.getInt("id"));
					tempRoundHolder.setUserStampList(stampList);
				}
				// Runs after every entry, not once per round, and passes both guesses the round
				// holds so far.
				gd.addPlayedWord(tempRoundHolder.getPartnerGuess());
				gd.addPlayedWord(tempRoundHolder.getUserGuess());
				roundSort[round-1] = tempRoundHolder;

			}
			// Reverses into newest-first order, e.g. 3 rounds give round 3, round 2, round 1. A
			// slot that no entry filled is added as null.
			for( int i = roundSort.length-1; i >= 0; i--){
				roundList.add(roundSort[i]);
			}
			gd.setRounds(roundList);

			// IN_PLAY maps to IS_WAITING when the user has guessed and the partner has not, to
			// OPPONENT_READY when the partner has guessed, and to IN_PLAY otherwise. FINISHED maps
			// to FINISHED, and any other status leaves 0.
			if(json.getString("status").equals("IN_PLAY")){
				JSONObject currentRoundGuess = json.getJSONObject("current_round_guess");
				if(!currentRoundGuess.getBoolean("partner_guessed") && currentRoundGuess.has("your_guess")){
					gd.setUserGuess(currentRoundGuess.getString("your_guess"));
					if (currentRoundGuess.has("backup_guess") && !currentRoundGuess.isNull("backup_guess")) {
						gd.setBackupGuess(currentRoundGuess.getString("backup_guess"));
					}
					status = GameData.IS_WAITING;
				}else if(currentRoundGuess.getBoolean("partner_guessed")){
					status = GameData.OPPONENT_READY;
				}else{
					status = GameData.IN_PLAY;
				}
			}
			if(json.getString("status").equals("FINISHED")){
				status = GameData.FINISHED;
			}
			gd.setStatus(status);
			int unread = json.getInt("unread_chat_messages");
			gd.setUnread(unread);
			gd.setGameType(json.getString("game_type"));
			gd.setAdFreq(json.getInt("ad_frequency"));
			gd.setAdService(json.getString("ad_service"));
			// True only when manual_finish exists, has a requested key and that value is true.
			gd.setFinishRequested(json.has("manual_finish") && json.getJSONObject("manual_finish").has("requested") && json.getJSONObject("manual_finish").getBoolean("requested"));

			gd.setChatData(buildChatData(json,gd));

		} catch (JSONException e) {
			e.printStackTrace();
			gd = null;

		}
		if(gd != null){
			FileOutputStream saveFile = null;
			ObjectOutputStream save;
			// Write failures are printed, and the built GameData is still returned.
			try {
				saveFile = STSTApplication.getInstance().openFileOutput("games_" + GameConstants.getInstance().GAME_ID, Context.MODE_PRIVATE);
				save = new ObjectOutputStream(saveFile);
				save.writeObject(gd);
				save.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (saveFile != null) saveFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return gd;
	}

	/**
	 * Returns the game's chat messages grouped by sortChatData; a JSONException partway through
	 * keeps the messages read so far.
	 */
	public static List<ChatData> buildChatData(JSONObject json, GameData gamedata){
		List<ChatData> chatList = new ArrayList<ChatData>();
		try {
			JSONArray chatMessages = json.getJSONArray("chat_messages");
			JSONObject otherUser = json.getJSONObject("other_user");
			UserData ud = new UserData(otherUser.optString("fb_uid"), otherUser.getString("display_name"), otherUser.getInt("id"));
			for(int i = 0; i < chatMessages.length(); i++){
				JSONObject tempChat = chatMessages.getJSONObject(i).getJSONObject("chat_message");
				ChatData chat;
				// Messages sent by the other user get false as the first ChatData argument, and
				// all others get true.
				if(tempChat.getInt("user_id") == ud.getId()){
					chat = new ChatData(false, tempChat.getInt("round"), tempChat.getString("message"), tempChat.getString("timestamp"));
				}else
					chat = new ChatData(true, tempChat.getInt("round"), tempChat.getString("message"), tempChat.getString("timestamp"));

				// Insertion keeps chatList newest first: a message goes before the first entry
				// with a strictly smaller time, or else at the end. E.g. times 5, 9, 7 give [5],
				// then [9, 5], then [9, 7, 5]; equal times keep their arrival order.
				if(!chatList.isEmpty()){
					boolean used = false;
					for( int x = 0; x<chatList.size(); x++){
						ChatData curItem = chatList.get(x);
						if(curItem.getTimeLong()< chat.getTimeLong()){
							chatList.add(x, chat);
							used = true;
							break;
						}
					}
					if(!used){
						chatList.add(chat);
					}
				}else{
					chatList.add(chat);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();

		}
		return sortChatData(chatList, gamedata);


	}

	/**
	 * SparseArray iterates keys in ascending order, so rounds come out oldest first. Each round
	 * keeps its newest-first message order. Round 0 and a round not yet completed get no header.
	 */
	private static List<ChatData> sortChatData(List<ChatData> list, GameData gamedata){
		SparseArray<List<ChatData>> chatMap = new SparseArray<List<ChatData>>();
		// Buckets messages by round number, creating a list the first time a round appears.
		for(int i = 0; i < list.size(); i++){
			ChatData data = list.get(i);
			if(chatMap.get(data.getRound()) != null){
				chatMap.get(data.getRound()).add(list.get(i));
			}else{
				List<ChatData> newList = new ArrayList<ChatData>();
				newList.add(list.get(i));
				chatMap.put(data.getRound(), newList);
			}
		}


		List<ChatData> combinedList = new ArrayList<ChatData>();
		for(int i = 0; i< chatMap.size(); i++){
			List<ChatData> newList = chatMap.get(chatMap.keyAt(i));
			if(newList != null && !newList.isEmpty()){
				int currentRound = newList.get(0).getRound();
				if(currentRound != 0 && currentRound <= gamedata.getRounds().size()){
					// Rounds are stored newest first, e.g. with 5 rounds, round 2 is at index 3. A
					// chat round not yet completed (the current round) has no words, so no header.
					CompletedRound roundData = gamedata.getRounds().get(gamedata.getRounds().size()-currentRound);
					// The header carries that round's user and partner guesses and goes before the
					// round's messages.
					combinedList.add(new ChatData(currentRound, roundData.getUserGuess(), roundData.getPartnerGuess()));
				}
				for(int j = 0; j < newList.size(); j++){
					combinedList.add(newList.get(j));
				}
			}

		}
		return combinedList;
	}

}
