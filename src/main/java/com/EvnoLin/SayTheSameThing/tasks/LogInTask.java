/*
 * Authenticates the signed-in player with the game server by POSTing a form to /users.json. The
 * player is identified either by Facebook uid plus access token or by Google+ uid, along with an
 * MD5 key, profile names, the AdColony device id, the locale and, when GCM is enabled, the push
 * registration id. On 200 it copies the returned auth token, user id and banana count into the
 * GameConstants singleton and keeps the client's cookie store in GameConstants.LOGIN_COOKIES. It
 * also saves the token, user id, ad-free flag and photo setting to SharedPreferences. On 401 the
 * server's message goes into errorMsg, and every non-200 outcome returns false.
 */
package com.EvnoLin.SayTheSameThing.tasks;

import android.content.Context;
import android.content.SharedPreferences;

import com.EvnoLin.SayTheSameThing.AppSettings;
import com.EvnoLin.SayTheSameThing.GCMHandler;
import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.util.LogUtil;
import com.facebook.Session;
import com.google.android.gcm.GCMRegistrar;
import com.jirbo.adcolony.AdColony;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Async Task to authenticate user with the game server
 * @return false if login was not successful, true otherwise 
 */
public class LogInTask extends SayTheSameThingTask<Void, Void, Boolean> {

	/**
	 * Set only from a 401 body and read by callers after a false result; it stays null for other
	 * failures.
	 */
	public String errorMsg = null;
	/**
	 * Needed for SharedPreferences access and the GCM registration lookup.
	 */
	private Context mContext;

	public LogInTask(Context context) {
		super();
		mContext = context;
	}


	@Override
	protected Boolean doBackroundAction() throws Exception {
		LogUtil.log("start login");
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(GameConstants.GAME_SERVER_URL + "/users.json");
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // The network chosen at sign-in decides which uid field and which key formula are sent;
        // any other value returns false before a request is built.
        final int loginNetwork = GameConstants.getInstance().loginNetwork;
        String key;
        if (loginNetwork == GameConstants.LOGIN_FACEBOOK) {
	        final Session session = Session.getActiveSession();
	        // Facebook login needs both a stored user id and an open session, because the
	        // session's token feeds both the form and the key.
	        if (GameConstants.getInstance().getUserId() == null || session == null) {
	        	return false;
	        }
	        // Facebook login
	        nvps.add(new BasicNameValuePair("user[fb_uid]", GameConstants.getInstance().getUserId()));
	        nvps.add(new BasicNameValuePair("fb_access_token", session.getAccessToken()));
	        // The key is the MD5 hex of the access token followed by a fixed suffix, with '//' as
	        // the separator.
	        String mdsKey = session.getAccessToken() + "//FACEBOOK_SECRET_KEY_PLACEHOLDER";
	        key = MD5Hash(mdsKey);
        } else if (loginNetwork == GameConstants.LOGIN_GPLUS) {
    		// Google+ login key also includes the AdColony device id
    		key = MD5Hash(GameConstants.getInstance().getUserId() + "//" + AdColony.getDeviceID() + "//GPLUS_SECRET_KEY_PLACEHOLDER");
	        // Unlike the Facebook branch, no token is sent here; only the uid and the key, which
	        // is derived from the uid and the AdColony device id, identify the player.
	        nvps.add(new BasicNameValuePair("user[gplus_uid]", GameConstants.getInstance().getUserId()));
        } else {
        	return false;
        }
        nvps.add(new BasicNameValuePair("user[name]", GameConstants.getInstance().getUserName()));
        nvps.add(new BasicNameValuePair("user[first_name]", GameConstants.getInstance().getUserFirstName()));
        nvps.add(new BasicNameValuePair("user[last_name]", GameConstants.getInstance().getUserLastName()));
        
        nvps.add(new BasicNameValuePair("user[adcolony_uid]", AdColony.getDeviceID()));
        nvps.add(new BasicNameValuePair("user[locale]", GameConstants.currentLanguage()));
        // Added after either branch has assigned key, so every request that reaches the server
        // carries one.
        nvps.add(new BasicNameValuePair("key", key));
        if (GCMHandler.isGcmEnabled()) {
            // The parameter is omitted entirely when GCM is off.
            nvps.add(new BasicNameValuePair("gcm_registration_id", GCMRegistrar.getRegistrationId(mContext)));
       
        }
        // UTF-8 is given explicitly so non-ASCII names are encoded consistently.
        httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		final HttpResponse serverResponse = httpclient.execute(httpPost);
        final StatusLine statusLine = serverResponse.getStatusLine();
        Boolean success;
        if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
        	final ByteArrayOutputStream out = new ByteArrayOutputStream();
            serverResponse.getEntity().writeTo(out);
            out.close();
            final String responseString = out.toString();
            LogUtil.log("loginToGameServer response received");
            final JSONObject json = new JSONObject(responseString);
        	// The strict getters throw if a field is missing, and the singleton is updated field
        	// by field, so a failure part way through leaves the earlier values already set.
        	GameConstants.getInstance().AUTH_TOKEN = json.getString("authentication_token");
        	GameConstants.getInstance().USER_ID = json.getString("id");
        	GameConstants.getInstance().setBananaCount(json.getInt("bananas"));
        	// Stores this client's cookie store, including any cookies set by the login response,
        	// in a static field.
        	GameConstants.LOGIN_COOKIES = httpclient.getCookieStore();
        	boolean adFree = json.getBoolean("is_ad_free");
        	
        	SharedPreferences mPrefs = mContext.getSharedPreferences(AppSettings.AUTHENTICATION, Context.MODE_PRIVATE);
        	SharedPreferences.Editor editor = mPrefs.edit();
        	editor.putString(AppSettings.AUTH_GAME_TOKEN, GameConstants.getInstance().AUTH_TOKEN);
        	editor.putString(AppSettings.STST_USER_ID, GameConstants.getInstance().USER_ID);
        	// commit writes synchronously and returns only after the token and id are saved.
        	editor.commit();
        	// A true flag only ever turns ads off; a false is_ad_free leaves any existing show_ads
        	// value untouched.
        	if (adFree) {
    			SharedPreferences storePrefs = mContext.getSharedPreferences("store", Context.MODE_PRIVATE);
        		storePrefs.edit().putBoolean("show_ads", false).commit();
        	}
        	boolean showsPhoto = json.getBoolean("shows_photo_to_random");
        	SharedPreferences settingsPrefs = mContext.getSharedPreferences(AppSettings.SETTINGS, Context.MODE_PRIVATE);
        	// Unlike the ad flag, the photo setting is overwritten with the server value on every
        	// successful login.
        	settingsPrefs.edit().putBoolean(AppSettings.SETTING_SHOWS_PHOTO, showsPhoto).commit();
        	success = true;
        } else if (statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
        	final ByteArrayOutputStream out = new ByteArrayOutputStream();
            serverResponse.getEntity().writeTo(out);
            out.close();
            final String responseString = out.toString();
            LogUtil.log("loginToGameServer error response:" + responseString);
            JSONObject json = new JSONObject(responseString);
            // If the body has both error and errors, the errors.user message wins because it is
            // read second.
            if (json.has("error")) {
            	errorMsg = json.getString("error");
            }
            if (json.has("errors")) {
            	JSONObject errors = json.getJSONObject("errors");
            	errorMsg = errors.getString("user");
            }
            success = false;
        } else {
        	// The body is closed without being read so the connection is released; errorMsg stays
        	// null in this case.
        	serverResponse.getEntity().getContent().close();
        	success = false;
        }
        return success;
	}


	@Override
	protected void onPostSuccess(Boolean result) {
		LogUtil.log("login success");
	}
	
    /**
     * Hashes the string with MD5 and formats the digest as zero-padded lowercase hex, so a digest
     * with leading zero bytes still gives 32 characters. If MessageDigest or the charset is
     * unavailable, it falls back to the commons-codec DigestUtils.md5 and Hex.encodeHex pair.
     */
    public static String MD5Hash(String str) {
		MessageDigest md;
		String s;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes("UTF8"), 0, str.length());
			byte[] md5hash = md.digest();
			// Signum 1 makes the number non-negative, so %032x never prints a minus sign.
			BigInteger i = new BigInteger(1, md5hash);
			s = String.format("%032x", i);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			s = new String(Hex.encodeHex(DigestUtils.md5(str)));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			s = new String(Hex.encodeHex(DigestUtils.md5(str)));
		}
		return s;
    }
	
}
