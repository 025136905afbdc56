/*
 * Loads one page of the user's finished games from the server and appends them to the shared
 * previous-games list. The constructor sets up two date formats: one reads the server's GMT
 * timestamps and the other writes them in the device's time zone. doBackroundAction fetches
 * games.json with the offset and auth token in the query, turns each finished_game entry into a
 * GameInfo through extractInfo, and returns the list, or null on a non-200 status. onPostSuccess
 * creates the shared list if needed and appends to it, so runs with growing offsets build the list
 * page by page.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.GameInfo;
import com.EvnoLin.SayTheSameThing.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviousGamesTask extends SayTheSameThingTask<Void, Void, List<GameInfo>> {

    private SimpleDateFormat dateFormat;
    private SimpleDateFormat parseDateFormat;
    /**
     * Sent to the server as the offset query parameter, which picks the page of finished games to
     * fetch.
     */
    private int offset = 0;

    public PreviousGamesTask(int offset) {
        super();
        this.offset = offset;

        // The trailing space in the pattern matches the space that extractInfo puts where the Z
        // suffix was.
        parseDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
        // Server times are read as GMT; dateFormat then shows them in the device's default zone.
        parseDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        dateFormat = new SimpleDateFormat("MMM dd, yyyy h:mm a");
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    @Override
    protected List<GameInfo> doBackroundAction() throws Exception {
        HttpClient httpclient = new DefaultHttpClient();
        List<GameInfo> gameList = new ArrayList<GameInfo>();
        // The auth token travels in the query string, since this GET has no form body.
        HttpResponse response = httpclient.execute(new HttpGet(GameConstants.GAME_SERVER_URL
                + "/games.json?finished_only=true&offset=" + offset + "&auth_token="
                + GameConstants.getInstance().AUTH_TOKEN));
        StatusLine statusLine = response.getStatusLine();
        if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.getEntity().writeTo(out);
            out.close();
            String responseString = out.toString();
            System.out.println("Got completed games: " + responseString);
            JSONObject json = new JSONObject(responseString);
            // Expected shape: {"finished_games": [{"finished_game": {...}}, ...]}. A missing key
            // throws, and the base class sends that to the exception listener.
            JSONArray gamesJSON = json.getJSONArray("finished_games");
            // An empty array leaves gameList empty, which onPostSuccess treats the same as null.
            if (gamesJSON.length() > 0) {
                for (int i = 0; i < gamesJSON.length(); i++) {
                    JSONObject object = gamesJSON.getJSONObject(i);
                    JSONObject gameJSON = object.getJSONObject("finished_game");
                    GameInfo game = extractInfo(gameJSON);
                    gameList.add(game);
                }
            }
        } else {
            // Closes the connection.
            response.getEntity().getContent().close();
            LogUtil.logE("ERROR getting completed games: " + statusLine.getReasonPhrase());
            // Null marks a failed status, as distinct from an empty page.
            gameList = null;
        }
        return gameList;
    }

    @Override
    protected void onPostSuccess(List<GameInfo> result) {
        if (result == null || result.size() == 0) {
            // no old games to load
        } else {
            // The shared list is created on the first non-empty page; later pages are appended,
            // never replaced.
            if(GameConstants.getInstance().getPreviousGames() == null) {
                GameConstants.getInstance().setPreviousGames(new ArrayList<GameInfo>());
            }
            GameConstants.getInstance().getPreviousGames().addAll(result);
        }
    }

    /**
     * Builds a GameInfo from one finished_game object: its id, round count, partner details, the
     * user's last-round word in upper case and a formatted last guess time. A missing required key
     * makes it return null, while a bad time string only leaves the time stamp unset.
     */
    private GameInfo extractInfo(JSONObject object) {
        GameInfo info;
        try {
            LogUtil.log("CompletedGamesTask game=" + object.toString());
            info = new GameInfo(object.getInt("id"));
            info.setNumberOfRounds(object.getInt("complete_rounds"));

            JSONObject partner = object.getJSONObject("other_user");
            // fb_uid and gplus_uid are optional and become null when absent; display_name and
            // shows_photo_to_random are required.
            info.setPartnerData(partner.optString("fb_uid", null), partner.optString("gplus_uid", null), partner.getString("display_name"), partner.getBoolean("shows_photo_to_random"));

            JSONObject guesses = object.getJSONObject("last_round_guesses");
            String currentWord = guesses.getString("you");
            info.setCurrent(currentWord.toUpperCase(), null);
            String timeStamp;
            try {
                String lastGuessTime = object.getString("last_guess_time");
                // A value shaped like yyyy-MM-ddTHH:mm:ssZ becomes yyyy-MM-dd HH:mm:ss followed by
                // a space, which fits parseDateFormat's pattern.
                lastGuessTime = lastGuessTime.replace("T", " ").replace("Z", " ");
                Date timeStampDate = parseDateFormat.parse(lastGuessTime);
                timeStamp = dateFormat.format(timeStampDate);
                info.setTimeStamp(timeStamp);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            info = null;
        }
        return info;
    }

}
