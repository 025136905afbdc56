/*
 * Shows the signed-in user's friends in a list, and lets the user start a game with a friend who
 * plays or invite a friend who does not. Each resume registers this fragment with FacebookHandler
 * and reloads friends. For Facebook, a Graph friends request fills the shared static FRIEND_LIST,
 * PLAYING_LIST and FRIEND_MAP; for Google+, GPlusHandler loads the friends and then a
 * GPlusFriendsTask runs. Either path then runs an InvitedGamesTask, whose success sorts the lists,
 * marks invited friends and builds the two list adapters in onDataChanged. Pausing sets isPaused
 * so late callbacks drop their results, unregisters the listener and cancels pending tasks.
 */
package com.EvnoLin.SayTheSameThing.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.EvnoLin.SayTheSameThing.AudioSingleton;
import com.EvnoLin.SayTheSameThing.FacebookHandler;
import com.EvnoLin.SayTheSameThing.FriendData;
import com.EvnoLin.SayTheSameThing.GPlusHandler;
import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.activities.FriendsActivity;
import com.EvnoLin.SayTheSameThing.activities.GameScreenActivity;
import com.EvnoLin.SayTheSameThing.activities.HomeScreenActivity;
import com.EvnoLin.SayTheSameThing.adapters.FriendListAdapter;
import com.EvnoLin.SayTheSameThing.data.SocialNetwork;
import com.EvnoLin.SayTheSameThing.tasks.CreateGameTask;
import com.EvnoLin.SayTheSameThing.tasks.FriendsLastPlayedTask;
import com.EvnoLin.SayTheSameThing.tasks.GPlusFriendsTask;
import com.EvnoLin.SayTheSameThing.tasks.InvitedGamesTask;
import com.EvnoLin.SayTheSameThing.tasks.RegisterInviteTask;
import com.EvnoLin.SayTheSameThing.tasks.SayTheSameThingTask;
import com.EvnoLin.SayTheSameThing.util.LogUtil;
import com.EvnoLin.SayTheSameThing.views.GothamTextView;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no friend data of its own: the lists it shows are the static collections on
 * FacebookHandler, and this class only wraps them in adapters and caption lists.
 */
public class FriendsFragment extends Fragment implements FacebookHandler.OnFriendDataChangedListener
{
	private LogUtil log = new LogUtil(FriendsFragment.class.getSimpleName());
	
	/**
	 * Picks which shared list handleItemClick indexes into: true means PLAYING_LIST and false
	 * means FRIEND_LIST. It must match the adapter currently on friendsList, or a tap resolves to
	 * the wrong friend.
	 */
	private boolean isPlaying = true;
	
	private ProgressBar progressBar;
	
	/**
	 * Captions run parallel to PLAYING_LIST and FRIEND_LIST by index, one caption per friend; they
	 * are created in onCreateView and refilled in onDataChanged.
	 */
	private List<String> playingFriendsCaptions = null, allFriendsCaptions = null;
	
	private ToggleButton allToggle = null, playingToggle = null;
	private ListView friendsList = null;
	private GothamTextView friendsListHeader = null;
	private ImageButton backButton = null;
	/**
	 * First visible row saved for each list when switching away from it, so switching back
	 * restores the scroll position.
	 */
	protected int positionAll, positionPlaying;
	/**
	 * Resolved in onActivityCreated; setToggles paints the checked toggle with the pressed colour
	 * and the other toggle with the plain colour.
	 */
	private int color_login_tips_pressed, color_login_tips;
	
	private Button inviteFriendsButton;
	
	private RegisterInviteTask registerInviteTask;
	private FriendListAdapter friendsAllAdapter, friendsPlayingAdapter;
	private FriendsLastPlayedTask friendsLastPlayedTask;
	private InvitedGamesTask invitedGamesTask;
	
	private RelativeLayout layout = null;
	
	/**
	 * Set in onPause and cleared in onResume; network callbacks check it so that work finishing
	 * after a pause is not applied.
	 */
	private boolean isPaused = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Colours are read once the activity exists, before any toggle change can call setToggles.
		color_login_tips_pressed = getActivity().getResources().getColor(R.color.login_tips_pressed);
		color_login_tips = getActivity().getResources().getColor(R.color.login_tips);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		isPaused = false;
		
		// Registering here lets FacebookHandler call onDataChanged while the fragment is visible;
		// onPause removes the registration.
		FacebookHandler.setOnFriendDataChangedListener(this);
		
		// Friends are fetched again on every resume, not only on first creation.
		loadFriends();
	}
	
	@Override
	public void onPause()
	{
		log.d("onPause");
		// isPaused is set before the tasks are cancelled, so a callback racing with the pause
		// already sees the flag.
		isPaused = true;
		
		FacebookHandler.setOnFriendDataChangedListener(null);
		
		if(friendsLastPlayedTask != null)
		{
			log.d("cancel friendsLastPlayedTask");
			// cancel(true) also interrupts the running task; the task's onPostExecute checks
			// isCancelled and then skips its work.
			friendsLastPlayedTask.cancel(true);
		}
		
		if(invitedGamesTask != null)
		{
			log.d("cancel invitedGamesTask");
			invitedGamesTask.cancel(true);
		}
		
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		layout = (RelativeLayout) inflater.inflate(R.layout.fragment_friends, null);
		
		// The font is loaded from assets each time the view is created and applied to both toggles
		// and to the invite button.
		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "GothamRnd-Bold.otf");
		
		playingFriendsCaptions = new LinkedList<String>();
		allFriendsCaptions = new LinkedList<String>();
		
		progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
		allToggle = (ToggleButton) layout.findViewById(R.id.friendLeftButton);
		playingToggle = (ToggleButton) layout.findViewById(R.id.friendRightButton);
		inviteFriendsButton = (Button) layout.findViewById(R.id.invite_friends);
		friendsList = (ListView) layout.findViewById(R.id.friendsList);
		backButton = (ImageButton) layout.findViewById(R.id.friendsBackButton);
		
		allToggle.setTypeface(typeface);
		playingToggle.setTypeface(typeface);
		
		View header = inflater.inflate(R.layout.friends_header, null);
		// The header is added before any adapter is set, because ListView expects headers to be
		// added first.
		friendsList.addHeaderView(header);
		
		friendsListHeader = (GothamTextView) layout.findViewById(R.id.friendsItemHeaderText);
		
		// Google+ users get no playing/all split: both toggles are hidden and a general invite
		// button is shown instead, which matches onDataChanged showing only the all list for
		// Google.
		if(GameConstants.getInstance().loginNetwork == GameConstants.LOGIN_GPLUS)
		{
			friendsListHeader.setText(R.string.friends_header_gplus);
			
			allToggle.setVisibility(View.GONE);
			playingToggle.setVisibility(View.GONE);
			
			inviteFriendsButton.setTypeface(typeface);
			inviteFriendsButton.setVisibility(View.VISIBLE);
			inviteFriendsButton.setOnClickListener(inviteGPlusFriendsListener);
		}
		else
		{
			allToggle.setVisibility(View.VISIBLE);
			playingToggle.setVisibility(View.VISIBLE);
			
			inviteFriendsButton.setVisibility(View.GONE);
			
			// Checking "playing" with an empty PLAYING_LIST shows a notice and flips back to
			// "all". Otherwise it saves the all-list scroll, swaps in the playing adapter and
			// restores the playing scroll. Unchecking re-checks "all", so one toggle stays
			// checked.
			playingToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						if (FacebookHandler.PLAYING_LIST != null)
						{
							if (FacebookHandler.PLAYING_LIST.size() == 0)
							{
								connectionErrorNotify("None of your friends are playing! Invite some so you can play with them!", false, false);
								// Checking allToggle here fires its own listener, which sets the
								// all adapter and unchecks playingToggle.
								allToggle.setChecked(true);
								playingToggle.setChecked(false);
							}
							else
							{
								AudioSingleton.getInstance().playSoundResource(R.raw.tap_up);
								allToggle.setChecked(false);
								setToggles();
								// The scroll position is read before setAdapter, since swapping
								// adapters resets the list to its top.
								positionAll = friendsList.getFirstVisiblePosition();
								friendsList.setAdapter(friendsPlayingAdapter);
								friendsList.setSelection(positionPlaying);
								isPlaying = true;
							}
						}
					}
					else
					{
						if(allToggle.isChecked() == false)
						{
							allToggle.setChecked(true);
						}
					}
				}
			});
			
			// Mirror of the playing toggle: checking it unchecks "playing", saves the playing
			// scroll, shows the all adapter with its saved scroll and sets isPlaying to false.
			allToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						AudioSingleton.getInstance().playSoundResource(R.raw.tap_up);
						playingToggle.setChecked(false);
						setToggles();
						positionPlaying = friendsList.getFirstVisiblePosition();
						friendsList.setAdapter(friendsAllAdapter);
						friendsList.setSelection(positionAll);
						isPlaying = false;
					}
					else
					{
						if(playingToggle.isChecked() == false)
						{
							playingToggle.setChecked(true);
						}
					}
				}
			});
		}

		// Selection events are only logged; taps are routed through handleItemClick instead.
		friendsList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				
				LogUtil.log("Item : " + position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Navigates up to the home screen rather than simply finishing the activity.
				NavUtils.navigateUpTo(getActivity(), new Intent(getActivity(), HomeScreenActivity.class));
			}
		});
		
		return layout;
	}
	
	/**
	 * Opens a Google+ share whose PLAY call-to-action carries the deep-link id "partner/" plus the
	 * user's own USER_ID. If no app can handle the intent, a message explains that the Google+ app
	 * must be upgraded, and dismissing it leaves the screen.
	 */
	private View.OnClickListener inviteGPlusFriendsListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			log.d("partner/" + GameConstants.getInstance().USER_ID);
			
			Intent shareIntent = new PlusShare.Builder(getActivity(), GPlusHandler.getInstance().getPlusClient())
				.setType("text/plain")
				.setText("Play Say the Same Thing with me!")
				.setContentUrl(Uri.parse("http://www.game.example"))
				.addCallToAction("PLAY", Uri.parse("http://www.game.example"), "partner/" + GameConstants.getInstance().USER_ID)
				.setContentDeepLinkId("http://www.game.example")
				.getIntent();
			
			try
			{
				startActivityForResult(shareIntent, 0);
			}
			catch (ActivityNotFoundException e)
			{
				connectionErrorNotify("You have to upgrade the Google+ app on your device before you can invite friends.", true, false);
			}
		}
	};
	
	/**
	 * Parses the raw response's "data" array rather than the users argument. Every friend goes
	 * into FRIEND_LIST and FRIEND_MAP. Only entries that carry an "installed" field also go into
	 * PLAYING_LIST, with hasGame set from that field. For example, three friends with one
	 * "installed":true give a FRIEND_LIST of three and a PLAYING_LIST of one.
	 */
	private Request.GraphUserListCallback friendsListener = new Request.GraphUserListCallback()
	{
		@Override
		public void onCompleted(List<GraphUser> users, Response response)
		{
			if (!isPaused)
			{
				log.d("friendsListener onCompleted");
				
				// A request error shows the retry dialog; choosing Try Again clears the shared
				// lists and calls loadFriends.
				if (response.getError() != null)
				{
					connectionErrorNotify("Had trouble getting friends! Try again?", true, true);
				}
				else
				{
					try
					{
						JSONArray friends = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
						// All three collections are replaced before the loop, so nothing from an
						// earlier load survives. FRIEND_MAP is keyed by id, so a repeated id keeps
						// the last entry.
						FacebookHandler.FRIEND_LIST = new ArrayList<FriendData>();
						FacebookHandler.PLAYING_LIST = new ArrayList<FriendData>();
						FacebookHandler.FRIEND_MAP = new HashMap<String, FriendData>();
						for (int i = 0; i < friends.length(); i++)
						{
							JSONObject data = friends.getJSONObject(i);
							FriendData friend = new FriendData(data.getString("name"), data.getString("id"));
							if (data.has("installed"))
							{
								friend.setHasGame(data.getBoolean("installed"));
								FacebookHandler.PLAYING_LIST.add(friend);
							}
							FacebookHandler.FRIEND_LIST.add(friend);
							FacebookHandler.FRIEND_MAP.put(friend.getId(), friend);
						}
						
						if (!isPaused)
						{
							// The task is stored in the field so that onPause can cancel it.
							invitedGamesTask = getInvitedGamesTask();
							invitedGamesTask.execute();
						}
					}
					catch (Exception e)
					{
						LogUtil.log("Exception: " + e.toString() + "\n");
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	/**
	 * Runs only after GPlusHandler reports whether it loaded the friends. On success, and if the
	 * fragment is not paused, a GPlusFriendsTask runs, and its true result chains into the same
	 * InvitedGamesTask as the Facebook path. A false result or an exception shows the retry
	 * dialog.
	 */
	private GPlusHandler.OnGPlusFriendsLoadedListener gplusFriendsListener = new GPlusHandler.OnGPlusFriendsLoadedListener()
	{
		@Override
		public void onFriendsLoaded(boolean success)
		{
			if(!success)
			{
				connectionErrorNotify("Had trouble getting friends! Try again?", true, true);
			}
			else
			{
				if (!isPaused)
				{
					GPlusFriendsTask gplusFriendsTask = new GPlusFriendsTask();
					gplusFriendsTask.setOnCompleteListener(new SayTheSameThingTask.OnCompleteListener<Boolean>()
					{
						@Override
						public void onComplete(Boolean result)
						{
							if(result)
							{
								if (!isPaused)
								{
									invitedGamesTask = getInvitedGamesTask();
									invitedGamesTask.execute();
								}
							}
							else
							{
								connectionErrorNotify("Had trouble getting friends! Try again?", true, true);
							}
						}
					});
					
					gplusFriendsTask.setOnExceptionListener(new SayTheSameThingTask.OnExceptionListener()
					{
						@Override
						public void onException(Exception exception)
						{
							connectionErrorNotify("Had trouble getting friends! Try again?", true, true);
						}
					});
					
					gplusFriendsTask.execute();
				}
			}
		}
	};

	@Override
	public void onDestroy()
	{
		if (registerInviteTask != null)
		{
			// cancel(false) does not interrupt the request, but the task's onPostExecute checks
			// isCancelled, so the result is dropped.
			registerInviteTask.cancel(false);
		}

		super.onDestroy();
	}

	/**
	 * Takes an index into whichever list isPlaying selects. A friend who plays gets a new game. A
	 * friend who does not play and has not been invited gets a Facebook feed dialog or a Google+
	 * share, chosen by the friend's social network. An already invited non-player gets nothing.
	 * Any exception, such as an index past the list's end, is only printed.
	 */
	public void handleItemClick(final int position)
	{
		try
		{
			final FriendData friend;

			if (isPlaying == true)
			{
				friend = FacebookHandler.PLAYING_LIST.get(position);
			}
			else
			{
				friend = FacebookHandler.FRIEND_LIST.get(position);
			}

			LogUtil.log("Clicked : " + position);

			if (friend.isPlaying() == true)
			{
				// On completion the progress dialog is closed. RESPONSE_ERROR shows an error
				// naming the friend, and RESPONSE_WAITING stays on this screen. Any other value is
				// treated as a game id: it is passed as the "GID" string extra to
				// GameScreenActivity, and FriendsActivity finishes. The casts require the host
				// activity to be FriendsActivity.
				CreateGameTask cgt = new CreateGameTask(friend, CreateGameTask.NORMAL_GAME, CreateGameTask.NO_GAME, CreateGameTask.NO_GUESS, CreateGameTask.NO_GUESS)
				{
					@Override
					protected void onPostExecute(Integer response)
					{
						super.onPostExecute(response);

						((FriendsActivity) getActivity()).endDialog();

						if (response.intValue() != CreateGameTask.RESPONSE_ERROR)
						{
							if(response.intValue() != CreateGameTask.RESPONSE_WAITING)
							{
								Intent myIntent = new Intent(getActivity(), GameScreenActivity.class);
								myIntent.putExtra("GID", String.valueOf(response));
								startActivity(myIntent);

								((FriendsActivity) getActivity()).finish();
							}
						}
						else
						{
							connectionErrorNotify("There was an error starting a game with " + friend.getName() + "! Sorry!", false, false);
						}

					};
				};

				((FriendsActivity) getActivity()).startDialog("Creating game...");
				// startDialog runs just before execute, so the "Creating game..." dialog covers
				// the whole request until onPostExecute ends it.
				cgt.execute();
			}
			else
			{
				if (!friend.isInvited())
				{
					if(friend.getSocialNetwork() == SocialNetwork.FACEBOOK)
					{
						// The "to" parameter addresses the feed dialog to this one friend's
						// Facebook id; the other parameters fill the post's text and image.
						Bundle params = new Bundle();
						params.putString("to", friend.getId());
						params.putString("link", "http://www.game.example");
						params.putString("name", "Play Say the Same Thing with Me!");
						params.putString("caption", "Say the Same Thing is a creative word game!");
						params.putString("description", "Download the free game for your mobile device and let's play!");
						params.putString("picture", "http://assets.game.example/fb-wall-image90.png");
						
						WebDialog dialog = new WebDialog.Builder(getActivity(), Session.getActiveSession(), "feed", params).setOnCompleteListener(new WebDialog.OnCompleteListener()
						{
							@Override
							public void onComplete(Bundle values, FacebookException error)
							{
								// The user cancelling the dialog raises
								// FacebookOperationCanceledException, which is ignored; other
								// errors show their message. A completed dialog registers the
								// invite under the Facebook id only.
								if (error != null)
								{
									if (!(error instanceof FacebookOperationCanceledException))
									{
										connectionErrorNotify("There was an error with the invite! " + error.getLocalizedMessage(), false, false);
									}
								}
								else
								{
									if (!(error instanceof FacebookOperationCanceledException))
									{
										registerInvite(friend.getId(), null, friend);
									}
								}
							}
						})
						.build();
		
						// The fullscreen flag is set on the dialog's window before show() so that
						// the dialog opens fullscreen.
						dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
						dialog.show();
					}
					else if(friend.getSocialNetwork() == SocialNetwork.GOOGLE)
					{
						ArrayList<Person> personList = new ArrayList<Person>();
						
						// The share is addressed to this single friend by building a Person from
						// the friend's id and name.
						Person p = PlusShare.createPerson(friend.getId(), friend.getName());
						
						personList.add(p);
						
						Intent shareIntent = new PlusShare.Builder(getActivity(), GPlusHandler.getInstance().getPlusClient())
							.setType("text/plain")
							.setText("Play Say the Same Thing with me!")
							.setContentUrl(Uri.parse("http://www.game.example"))
							.setRecipients(personList)
							.addCallToAction("PLAY", Uri.parse("http://www.game.example"), "http://www.game.example")
							.setContentDeepLinkId("http://www.game.example")
							.getIntent();
						
						startActivityForResult(shareIntent, 0);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Exactly one of the two ids is expected, matching the friend's network; the Facebook path
	 * passes null for the Google+ id. Each call replaces registerInviteTask, so onDestroy can
	 * cancel only the latest one. On success the friend is flagged invited, the all-list adapter
	 * redraws and a confirmation dialog appears.
	 */
	public void registerInvite(String fb_uid, String gplus_uid, final FriendData friend)
	{
		registerInviteTask = new RegisterInviteTask(fb_uid, gplus_uid)
		{
			@Override
			protected void onPostExecute(Boolean result)
			{
				// A task cancelled by onDestroy skips all of this, so no dialog is shown for a
				// destroyed fragment.
				if (!isCancelled())
				{
					if (result)
					{
						friend.setWasInvited(true);
						friendsAllAdapter.notifyDataSetChanged();
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
								dlgAlert.setMessage("Friend invited! Game will start when your friend signs in to Say the Same Thing!");
								dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
									}
								});
								dlgAlert.create().show();
							}
						});
					}
					else
					{
						connectionErrorNotify("Error inviting friend!", false, false);
					}
				}
			};
		};

		registerInviteTask.execute();
	}

	/**
	 * Only playingToggle's state is read: when it is unchecked, "all" gets the pressed colour
	 * whatever allToggle's own state is.
	 */
	private void setToggles()
	{
		if (playingToggle.isChecked())
		{
			playingToggle.setTextColor(color_login_tips_pressed);
			allToggle.setTextColor(color_login_tips);
		}
		else
		{
			playingToggle.setTextColor(color_login_tips);
			allToggle.setTextColor(color_login_tips_pressed);
		}
	}

	/**
	 * Collects invited ids from GameConstants.INVITED_GAMES, reading "invited_fb_uid" for Facebook
	 * logins and "invited_gplus_uid" otherwise. It then sets every FRIEND_LIST friend's invited
	 * flag to whether its id is in that set. For example, invited ids {a, c} against friends a, b,
	 * c flag a and c and clear b. A JSONException stops collection early, but marking still runs
	 * with the ids read so far.
	 */
	private void setInviteList()
	{
		HashMap<String, Boolean> items = new HashMap<String, Boolean>();

		try
		{
			for (int i = 0; i < GameConstants.INVITED_GAMES.length(); i++)
			{
				JSONObject object = GameConstants.INVITED_GAMES.getJSONObject(i).getJSONObject("invited_game");

				if (GameConstants.getInstance().loginNetwork == GameConstants.LOGIN_FACEBOOK)
				{
					items.put(object.getString("invited_fb_uid"), true);
					LogUtil.log("Added ID : " + object.getString("invited_fb_uid"));
				}
				else
				{
					items.put(object.getString("invited_gplus_uid"), true);
					LogUtil.log("Added ID : " + object.getString("invited_gplus_uid"));
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// In the Facebook path PLAYING_LIST holds the same FriendData objects as FRIEND_LIST, so
		// the flags set here show in both lists.
		for (int i = 0; i < FacebookHandler.FRIEND_LIST.size(); i++)
		{
			FriendData item = FacebookHandler.FRIEND_LIST.get(i);

			if (items.containsKey(item.getId()))
			{
				item.setWasInvited(true);
			}
			else
			{
				item.setWasInvited(false);
			}
		}
	}
	
	private void loadFriends()
	{
		log.d("loadFriends");
		
		if (GameConstants.getInstance().loginNetwork == GameConstants.LOGIN_FACEBOOK)
		{
			Bundle params = new Bundle();
			// "installed" is requested so that friendsListener can tell which friends already have
			// the game.
			params.putString("fields", "name,picture,installed");

			Session session = Session.getActiveSession();
			// && binds tighter than ||, so this passes when the active session is open, or else
			// when a session can be opened from the cache; the request then uses whichever session
			// is active.
			if (session != null && session.isOpened() || (Session.openActiveSessionFromCache(getActivity().getApplicationContext())) != null)
			{
				Request friendRequest = Request.newMyFriendsRequest(Session.getActiveSession(), friendsListener);
				friendRequest.setParameters(params);
				friendRequest.executeAsync();
			}
			else
			{
				connectionErrorNotify("Had trouble getting friends! Try again?", true, true);
			}
		}
		else if (GameConstants.getInstance().loginNetwork == GameConstants.LOGIN_GPLUS)
		{
			// Any login network other than these two loads nothing, leaving the progress bar
			// visible.
			GPlusHandler.getInstance().loadFriends(gplusFriendsListener);
		}
	}

	/**
	 * Called at the end of InvitedGamesTask and also, while registered, by FacebookHandler. Both
	 * shared lists must be non-null here. When both are empty, a network-specific notice appears
	 * and dismissing it leaves the screen. Otherwise captions and adapters are rebuilt, and the
	 * all list is shown.
	 */
	@Override
	public void onDataChanged()
	{
		if (FacebookHandler.PLAYING_LIST.size() == 0 && FacebookHandler.FRIEND_LIST.size() == 0)
		{
			switch (FacebookHandler.currentUser.getSocialNetwork())
			{
				case FACEBOOK:
					connectionErrorNotify("Could not find any Facebook friends!"
							+ " Add some friends on Facebook so you can play them!", true, false);
					break;

				case GOOGLE:
					connectionErrorNotify("Could not find any Google Plus friends!"
							+ " Add some friends on Google Plus so you can play them!", true, false);
					break;

				default:
					connectionErrorNotify("Could not find any friends!", true, false);
					break;
			}
		}
		else
		{
			playingFriendsCaptions.clear();
			allFriendsCaptions.clear();

			for (int i = 0; i < FacebookHandler.PLAYING_LIST.size(); i++)
			{
				// Playing friends get "Last played X ago." when FriendData has a last-played
				// string; otherwise they get the placeholder text.
				if (FacebookHandler.PLAYING_LIST.get(i).getLastPlayedString() != null)
				{
					playingFriendsCaptions.add("Last played " + FacebookHandler.PLAYING_LIST.get(i).getLastPlayedString() + " ago.");
				}
				else
				{
					playingFriendsCaptions.add(getActivity().getResources().getString(R.string.friends_placeholder));
				}
			}

			for (int i = 0; i < FacebookHandler.FRIEND_LIST.size(); i++)
			{
				if (FacebookHandler.FRIEND_LIST.get(i).isPlaying())
				{
					// In the all list, players get the placeholder and non-players get the invite
					// prompt. The captions stay index-aligned with FRIEND_LIST, which
					// FriendListAdapter receives alongside them.
					allFriendsCaptions.add(getActivity().getResources().getString(R.string.friends_placeholder));
				}
				else
				{
					allFriendsCaptions.add("Invite to play!");
				}
			}

			friendsPlayingAdapter = new FriendListAdapter(getActivity(), this, FacebookHandler.PLAYING_LIST, playingFriendsCaptions);
			friendsAllAdapter = new FriendListAdapter(getActivity(), this, FacebookHandler.FRIEND_LIST, allFriendsCaptions);

			// View changes are posted to the UI thread because this method can be reached from a
			// listener callback.
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(FacebookHandler.currentUser.getSocialNetwork() != SocialNetwork.GOOGLE)
					{
						friendsList.setAdapter(friendsAllAdapter);
						// Checking allToggle fires its listener when the state changes, which sets
						// isPlaying to false and colours the toggles. Google users have hidden
						// toggles, so the else branch sets the flag directly.
						allToggle.setChecked(true);
					}
					else
					{
						friendsList.setAdapter(friendsAllAdapter);
						isPlaying = false;
					}
					
					friendsList.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				}
			});
		}
	}
	
	/**
	 * Builds a task whose true result chains into a fresh InvitedGamesTask and whose false result
	 * or exception shows the retry dialog. A completion that arrives after cancellation is
	 * ignored.
	 */
	private FriendsLastPlayedTask getFriendsLastPlayedTask()
	{
		final FriendsLastPlayedTask flpTask = new FriendsLastPlayedTask();
		
		flpTask.setOnCompleteListener(new SayTheSameThingTask.OnCompleteListener<Boolean>()
		{
			@Override
			public void onComplete(Boolean result)
			{
				if(!flpTask.isCancelled())
				{
					log.d("FriendsLastPlayedTask onPostExecute");
					
					if(result)
					{
						invitedGamesTask = getInvitedGamesTask();
						invitedGamesTask.execute();
					}
					else
					{
						connectionErrorNotify("Had trouble getting friends! Try again?", true, true);
					}
				}
			}
		});
		
		flpTask.setOnExceptionListener(new SayTheSameThingTask.OnExceptionListener()
		{
			@Override
			public void onException(Exception exception)
			{
				connectionErrorNotify("Had trouble getting friends! Try again?", true, true);
			}
		});
		
		return flpTask;
	}
	
	/**
	 * Builds the final step of every load. On success the order matters: the lists are sorted and
	 * the toggles coloured, then setInviteList marks invited friends, and only then does
	 * onDataChanged build the adapters and captions from those sorted, flagged lists. A false
	 * result shows the retry dialog, and a cancelled task does nothing.
	 */
	private InvitedGamesTask getInvitedGamesTask()
	{
		InvitedGamesTask invitedGamesTask = new InvitedGamesTask()
		{
			@Override
			protected void onPostExecute(Boolean result)
			{
				if(!isCancelled())
				{
					FriendsFragment.this.log.d("InvitedGamesTask onPostExecute");
					
					if(result)
					{
						FacebookHandler.sortFriendsLists();
						FacebookHandler.notifyFriendsDataUpdated();
						setToggles();
						setInviteList();
						onDataChanged();
					}
					else
					{
						connectionErrorNotify("Had trouble getting friends! Try again?", true, true);
					}
				}
			}
		};
		
		return invitedGamesTask;
	}

	/**
	 * Shows an "Oops!" dialog on the UI thread. With tryAgain, a "Try Again?" button clears
	 * FRIEND_LIST, PLAYING_LIST and INVITED_GAMES, then reloads, and the other button reads
	 * "Cancel"; without it the button reads "OK". With exitActivity, that button also navigates up
	 * to the home screen. For example, (msg, true, true) offers Try Again?/Cancel, and Cancel
	 * leaves the screen.
	 */
	public void connectionErrorNotify(final String errorMsg, final Boolean exitActivity, final boolean tryAgain)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
				dlgAlert.setTitle("Oops!");
				dlgAlert.setMessage(errorMsg);
				if(tryAgain)
				{
					dlgAlert.setPositiveButton("Try Again?", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							// The shared data is cleared before loadFriends so that no stale list
							// is used while the new load runs.
							FacebookHandler.FRIEND_LIST = null;
							FacebookHandler.PLAYING_LIST = null;
							GameConstants.INVITED_GAMES = null;
							loadFriends();
						}
					});
				}
				dlgAlert.setNegativeButton(tryAgain ? "Cancel" : "OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						if (exitActivity == true)
						{
							NavUtils.navigateUpTo(getActivity(), new Intent(getActivity(), HomeScreenActivity.class));
						}
					}
				});
				dlgAlert.create().show();
			}
		});
	}
}
