/*
 * Android fragment for the home screen. It wires its buttons to actions on the hosting
 * HomeScreenActivity and shows the banana count through a listener on the GameConstants singleton;
 * the listener is registered on each resume and removed on destroy. updateGames rebuilds two
 * sections of game rows, waiting and your-turn, and caps each with a summary row when not every
 * game is listed. A two-child ViewFlipper switches between child 0 (shown by showUpdating) and
 * child 1 (shown by showBananas). createItem relies on the image fetcher and typeface built in
 * onActivityCreated, so updateGames must run after that.
 */
package com.EvnoLin.SayTheSameThing.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.EvnoLin.SayTheSameThing.AppSettings;
import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.GameInfo;
import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.activities.HomeScreenActivity;
import com.EvnoLin.SayTheSameThing.activities.StoreActivity;
import com.EvnoLin.SayTheSameThing.tasks.CreateGameTask;
import com.EvnoLin.SayTheSameThing.tasks.GPlusProfileTask;
import com.EvnoLin.SayTheSameThing.tasks.SayTheSameThingTask;
import com.EvnoLin.SayTheSameThing.util.ImageCache;
import com.EvnoLin.SayTheSameThing.util.ImageFetcher;
import com.EvnoLin.SayTheSameThing.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HomeScreenFragment extends Fragment {
	private LogUtil log = new LogUtil(HomeScreenFragment.class.getSimpleName());

	private TextView bananaCountView;
	private ImageView bananaButton;
	/**
	 * The count change may be reported off the UI thread, so the text update is posted with
	 * runOnUiThread. Only the new total is shown; the change argument is ignored.
	 */
	GameConstants.OnBananaCountListener bananaCountListener = new GameConstants.OnBananaCountListener() {
		@Override
		public void onCountChanged(final int bananas, int change) {
			log.d("updating banana count in interface");
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					bananaCountView.setText(String.valueOf(bananas));
				}
			});
		}
	};
	private ViewFlipper updateFlipper;
	private Typeface mTypeface;

	/**
	 * These hold the rows added by the last updateGames call, including any summary row. The next
	 * call can then remove exactly those rows. Both are null until the first call.
	 */
	private List<View> waitingViews = null;
	private List<View> yourTurnViews = null;

	Button previousButton = null;
	Button howtoButton = null;
	Button logoutButton = null;
	Button friendsButton = null;
	Button randomButton = null;
	Button celebrityButton = null;
	private Button storeButton = null;
	ImageButton settingsButton = null;
	LinearLayout yourTurnLayout = null;
	LinearLayout waitingLayout = null;
	ImageFetcher mImageWorker = null;

	/**
	 * Kept in a field so onPause can cancel it and its own onPostExecute can check whether it was
	 * cancelled.
	 */
	protected CreateGameTask randomPartnerTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LogUtil.log("TIMING HomeScreenFragment onCreateView start");
		// Inflate the layout for this fragment
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.fragment_home_screen, null);
        updateFlipper = (ViewFlipper) layout.findViewById(R.id.updatingFlipper);
        updateFlipper.setInAnimation(getActivity(), R.anim.fade_in);
		updateFlipper.setOutAnimation(getActivity(), R.anim.fade_out);
		bananaCountView = (TextView)layout.findViewById(R.id.bananaCount);
		bananaButton = (ImageView)layout.findViewById(R.id.bananaButton);
		bananaButton.setOnClickListener(openStoreListener);

		previousButton = (Button)layout.findViewById(R.id.homePreviousButton);
		howtoButton = (Button)layout.findViewById(R.id.homeHowToButton);
		logoutButton = (Button)layout.findViewById(R.id.homeLogoutButton);
		friendsButton = (Button)layout.findViewById(R.id.homeNewFriendButton);
		randomButton = (Button)layout.findViewById(R.id.homeNewRandomButton);
		celebrityButton = (Button)layout.findViewById(R.id.homeNewCelebrityButton);
		storeButton = (Button)layout.findViewById(R.id.homeNewStoreButton);
		settingsButton = (ImageButton)layout.findViewById(R.id.homeSettingsButton);
		yourTurnLayout = (LinearLayout)layout.findViewById(R.id.homeYourTurnLayout);
		waitingLayout = (LinearLayout)layout.findViewById(R.id.homeWaitingLayout);
		// Both sections stay hidden until updateGames finds games to place in them.
		yourTurnLayout.setVisibility(View.GONE);
		waitingLayout.setVisibility(View.GONE);

		previousButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((HomeScreenActivity)getActivity()).showPreviousGames();
			}
		});

		friendsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((HomeScreenActivity)getActivity()).stopUpdating();
				((HomeScreenActivity)getActivity()).loadFriends();
			}
		});

		randomButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((HomeScreenActivity)getActivity()).stopUpdating();
				// Asks the server for a game with a random partner. The Integer result is either
				// an error code, a waiting code, or a game id that is handed to loadGame.
				randomPartnerTask = new CreateGameTask(CreateGameTask.RANDOM_PARTNER, CreateGameTask.RANDOM_GAME, CreateGameTask.NO_GAME, CreateGameTask.NO_GUESS, CreateGameTask.NO_GUESS) {
					@Override
					protected void onPostExecute(Integer response) {
						super.onPostExecute(response);
						// Once onPause has cancelled the task, all dialog and activity work is
						// skipped.
						if (!randomPartnerTask.isCancelled()) {
							((HomeScreenActivity) getActivity()).endDialog();
							if (response != CreateGameTask.RESPONSE_ERROR) {
								// No partner is available yet, so the player is told to wait and
								// the activity's periodic updating is restarted.
								if (response == CreateGameTask.RESPONSE_WAITING) {
									AlertDialog.Builder waitingDialog = new AlertDialog.Builder(getActivity());
									waitingDialog.setTitle("Waiting for partner!");
									waitingDialog.setMessage("You'll be notified when we've matched you with a parter.");
									waitingDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

										}
									});
									waitingDialog.show();
									((HomeScreenActivity) getActivity()).startUpdating();
								}
								else {
									((HomeScreenActivity) getActivity()).loadGame(response, false);
								}
							}
							else {
								AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
								errorDialog.setTitle("Oops!");
								errorDialog.setMessage("Error with connection!");
								errorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								});
								errorDialog.show();
							}
							// This turns the flipper back to the banana display after every
							// outcome, undoing the showUpdating call made just before execute.
							showBananas();
						}
					}
				};
				// The updating state is shown before the task starts, and the result handler
				// reverses it.
				showUpdating();
				randomPartnerTask.execute();
			}
		});

		storeButton.setOnClickListener(openStoreListener);

		celebrityButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), StoreActivity.class);
				// Unlike openStoreListener, this passes a scrollBottom flag to the store activity.
				intent.putExtra("scrollBottom", true);
				getActivity().startActivity(intent);
			}
		});

		logoutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((HomeScreenActivity)getActivity()).logout();
			}
		});

		settingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((HomeScreenActivity)getActivity()).loadSettings();
			}
		});

		howtoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((HomeScreenActivity)getActivity()).loadHowTo();
			}
		});

		LogUtil.log("TIMING HomeScreenFragment onCreateView end");
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		log.d("onActivityCreated");
		// This builds the image loader behind a shared cache found or created under
		// AppSettings.IMAGE_CACHE_DIR, with fade-in turned off. createItem uses it for partner
		// photos.
		mImageWorker = new ImageFetcher(getActivity(), 200);
	    mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(), AppSettings.IMAGE_CACHE_DIR));
		mImageWorker.setImageFadeIn(false);
		// createItem and createMore apply this typeface to their text views.
		mTypeface = Typeface.createFromAsset(getActivity().getAssets(), "GothamRnd-Bold.otf");
	}

	@Override
	public void onPause() {
		log.d("onPause");
		if (randomPartnerTask != null) {
			// Passing false does not interrupt a task that is already running. The result handler
			// then sees isCancelled and does nothing.
			randomPartnerTask.cancel(false);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		log.d("onResume");
		log.d("register banana count listener");
		// The listener is registered on every resume and removed only in onDestroy.
		GameConstants.getInstance().setOnBananaCountListener(bananaCountListener);
		showUpdating();
		// A count below zero is shown as an empty label. For example, 0 displays "0" and -1
		// displays "".
		if(GameConstants.getInstance().getBananaCount() > -1)
			bananaCountView.setText(String.valueOf(GameConstants.getInstance().getBananaCount()));
		else
			bananaCountView.setText("");
	}

	@Override
	public void onDestroy() {
		log.d("remove banana count listener");
		GameConstants.getInstance().removeOnBananaCountListener(bananaCountListener);
		super.onDestroy();
	}



	/**
	 * Shared by the banana image and the store button. It opens the store with no extras.
	 */
	private View.OnClickListener openStoreListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), StoreActivity.class);
			getActivity().startActivity(intent);
		}
	};

	/**
	 * Inflates one row for a single game. It loads the partner image, colours and fills the text
	 * by game status, and makes the row open the game when tapped.
	 */
	private View createItem(final GameInfo info) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.home_waiting_item, null);
		TextView nameText = (TextView) v.findViewById(R.id.homeItemNameText);
		TextView roundText = (TextView) v.findViewById(R.id.homeItemRoundText);
		TextView userGuess = (TextView) v.findViewById(R.id.homeItemUserText);
		TextView partnerGuess = (TextView) v.findViewById(R.id.homeItemPartnerText);
		final ImageView partnerImage = (ImageView) v.findViewById(R.id.homeItemImage);
		ImageButton backgroundButton = (ImageButton) v.findViewById(R.id.homeItemButton);

		// A stock avatar is used when there is no image URL, or when the partner is a random match
		// who hides their photo. The parity of the partner id picks which one: id 4 gives avatar0
		// and id 7 gives avatar1.
		if (info.getImageUrl().equals("") || (info.isRandomPartner() && !info.doesPartnerShowPhotoToRandom())) {
			partnerImage.setImageResource((info.getPartnerId() % 2 == 0) ? R.drawable.shared_avatar0
					: R.drawable.shared_avatar1);
		}
		else if (info.getGPlusId() != null) {
			// When a G+ id is present, the stored image URL goes through GPlusProfileTask. The
			// string it returns is what gets loaded. A null result leaves the layout's default
			// image.
			GPlusProfileTask gplusProfileTask = new GPlusProfileTask();
			gplusProfileTask.setOnCompleteListener(new SayTheSameThingTask.OnCompleteListener<String>() {
				@Override
				public void onComplete(String result) {
					if (result != null) {
						mImageWorker.loadImage(result, partnerImage);
					}
				}
			});
			gplusProfileTask.execute(info.getImageUrl());
		}
		else {
			mImageWorker.loadImage(info.getImageUrl(), partnerImage);
		}

		nameText.setTypeface(mTypeface);
		roundText.setTypeface(mTypeface);
		userGuess.setTypeface(mTypeface);
		partnerGuess.setTypeface(mTypeface);
		// Waiting games and your-turn games use different guess colours.
		if(info.getStatus()==GameInfo.WAITING) {
			userGuess.setTextColor(getResources().getColor(R.color.home_waiting_items));
			partnerGuess.setTextColor(getResources().getColor(R.color.home_waiting_items));
		}
		else {
			userGuess.setTextColor(getResources().getColor(R.color.home_yourturn_items));
			partnerGuess.setTextColor(getResources().getColor(R.color.home_yourturn_items));
		}

		// A waiting game that allows nudging shows the nudge button in place of the two guesses.
		// Tapping it hides the button, shows the updating state, and passes the game id as a
		// string to the activity.
		if (info.getStatus() == GameInfo.WAITING && info.isNudgeAllowed()) {
			Button nudgeButton = (Button) v.findViewById(R.id.nudgeButton);
			nudgeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);
					showUpdating();
					((HomeScreenActivity)getActivity()).nudgeGame(Integer.toString(info.getGameId()));
				}
			});
			nudgeButton.setVisibility(View.VISIBLE);
			userGuess.setVisibility(View.GONE);
			partnerGuess.setVisibility(View.GONE);
			if (info.hasPreviousRound) {
				roundText.setText("ROUND " + String.valueOf(info.getNumberOfRounds()));
			}
			else {
				roundText.setText(getString(R.string.home_round_placeholder));
			}
		}
		else {
			if (info.hasPreviousRound) {
				// Upper-casing with Locale.US keeps the result the same on every device locale.
				userGuess.setText(info.getPreviousUserGuess().toUpperCase(Locale.US));
				partnerGuess.setText(info.getPreviousPartnerGuess().toUpperCase(Locale.US));
				roundText.setText("ROUND " + String.valueOf(info.getNumberOfRounds()));
			}
			else {
				// With no previous round there are no guesses to show, so both guess fields are
				// hidden and the round placeholder string is used.
				userGuess.setVisibility(View.GONE);
				partnerGuess.setVisibility(View.GONE);
				roundText.setText(getString(R.string.home_round_placeholder));
			}
		}

		nameText.setText(info.getFbName());

		// Activity updating is stopped before the game screen is loaded.
		backgroundButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((HomeScreenActivity)getActivity()).stopUpdating();
				((HomeScreenActivity)getActivity()).loadGame(info.getGameId(), false);
			}
		});

		return v;
	}



	/**
	 * Replaces every game row with rows built from games, splitting them by status. Each section
	 * gets either a summary row or a bottom-row background on its last row. At the end the flipper
	 * returns to the banana display.
	 */
	public void updateGames(List<GameInfo> games) {
		// The celebrity button is revealed once a non-empty label exists. While the button is
		// already visible, later label changes are not applied.
		if (GameConstants.getInstance().CELEBRITY_GAME_LABEL != null
				&& GameConstants.getInstance().CELEBRITY_GAME_LABEL.length() > 0
				&& celebrityButton.getVisibility() == View.GONE) {
			celebrityButton.setText(GameConstants.getInstance().CELEBRITY_GAME_LABEL);
			celebrityButton.setVisibility(View.VISIBLE);

		}
		if (waitingViews != null) {
			for (int i = 0; i < waitingViews.size(); i++) {
				waitingLayout.removeView(waitingViews.get(i));
			}
			waitingViews.clear();
		}
		if (yourTurnViews != null) {
			for (int i = 0; i < yourTurnViews.size(); i++) {
				yourTurnLayout.removeView(yourTurnViews.get(i));
			}
			yourTurnViews.clear();
		}
		waitingViews = new ArrayList<View>();
		yourTurnViews = new ArrayList<View>();
		View newView = null;
		View toCheckWaiting = null;
		View toCheckYourTurn = null;
		// i is declared outside the loop, and rows added before a failure stay in their section. A
		// game whose row throws adds nothing. For example, if games 0 to 2 build and game 3
		// throws, three rows are shown.
		int i = 0;
		// stop adding games at the first one that fails to build
		try {
			for (i = 0; i < games.size(); i++) {
				newView = createItem(games.get(i));
				if (games.get(i).getStatus() == GameInfo.WAITING) {
					waitingLayout.addView(newView);
					toCheckWaiting = newView;
					waitingViews.add(newView);
				} else {
					yourTurnLayout.addView(newView);
					toCheckYourTurn = newView;
					yourTurnViews.add(newView);
				}
			}
		}
		catch (NullPointerException e) {

		}

		if (!waitingViews.isEmpty()) {
			waitingLayout.setVisibility(View.VISIBLE);;
			// When fewer rows are listed than the total waiting count, a summary row is appended.
			// For example, a total of 8 with 5 rows listed adds "...and 3 more games". That row
			// gets the "more" background. Otherwise the last game row gets the bottom background.
			if (waitingViews.size() < GameConstants.getInstance().getTotalWaitingGames()) {
				View moreView = createMore(GameConstants.getInstance().getTotalWaitingGames() - waitingViews.size(), false);
				waitingLayout.addView(moreView);
				waitingViews.add(moreView);
				updateMore(moreView);
			}
			else {
				updateItem(toCheckWaiting);
			}
		}
		else {
			waitingLayout.setVisibility(View.GONE);
		}




		if (!yourTurnViews.isEmpty()) {
			yourTurnLayout.setVisibility(View.VISIBLE);
			// This mirrors the waiting section, but compares against the total say-games count and
			// passes forSay as true, so tapping opens the your-turn list.
			if (yourTurnViews.size() < GameConstants.getInstance().getTotalSayGames()) {
				View moreView = createMore(GameConstants.getInstance().getTotalSayGames() - yourTurnViews.size(), true);
				yourTurnLayout.addView(moreView);
				yourTurnViews.add(moreView);
				updateMore(moreView);
			}
			else {
				updateItem(toCheckYourTurn);
			}
		}
		else {
			yourTurnLayout.setVisibility(View.GONE);
		}
		showBananas();

	}

	/**
	 * Builds a summary row from the same layout as a game row. The avatar and guess fields are
	 * hidden, and tapping the row asks the activity to list all games of one kind.
	 */
	private View createMore(int more, final boolean forSay) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.home_waiting_item, null);
		TextView nameText = (TextView) v.findViewById(R.id.homeItemNameText);
		TextView roundText = (TextView) v.findViewById(R.id.homeItemRoundText);
		TextView userGuess = (TextView) v.findViewById(R.id.homeItemUserText);
		TextView partnerGuess = (TextView) v.findViewById(R.id.homeItemPartnerText);
		ImageView partnerImage = (ImageView) v.findViewById(R.id.homeItemImage);
		ImageButton backgroundButton = (ImageButton) v.findViewById(R.id.homeItemButton);

		partnerImage.setVisibility(View.GONE);
		nameText.setTypeface(mTypeface);
		roundText.setTypeface(mTypeface);
		userGuess.setVisibility(View.GONE);
		partnerGuess.setVisibility(View.GONE);

        // Converts 52 dp to pixels for the current screen density and uses that value as the left
        // padding of both text lines.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            52, getResources().getDisplayMetrics());
        nameText.setPadding(px, 0, 0, 0);
        roundText.setPadding(px, 0, 0, 0);

		// The name line takes the round line's default colour, so the two summary lines match.
		nameText.setTextColor(roundText.getTextColors().getDefaultColor());

		// Uses the singular word only for exactly one: more 1 gives "...and 1 more game", and more
		// 4 gives "...and 4 more games".
		nameText.setText("...and " + more + " more " + (more == 1 ? "game" : "games"));
		roundText.setText("TAP TO SEE ALL!");

		backgroundButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((HomeScreenActivity)getActivity()).loadAllGames(forSay);
			}
		});

		return v;
	}

	private void showBananas() {
		// The index check keeps repeated calls from stepping the flipper past the banana display.
		if (updateFlipper.getDisplayedChild() == 0) {
			updateFlipper.showNext();
		}
	}

	public void showUpdating() {
		// The index check keeps repeated calls from stepping back past child 0.
		if (updateFlipper.getDisplayedChild() == 1) {
			updateFlipper.showPrevious();
		}
	}

	private void updateItem(View v) {
		// Gives the last row of a section the bottom background. A null row is ignored.
		if (v != null) {
			ImageButton backgroundButton =  (ImageButton) v.findViewById(R.id.homeItemButton);
			backgroundButton.setImageResource(R.drawable.home_gamerow_bottom_button);
		}
	}

	private void updateMore(View v) {
		// Gives a summary row its "more" background. A null row is ignored.
		if (v != null) {
			ImageButton backgroundButton =  (ImageButton) v.findViewById(R.id.homeItemButton);
			backgroundButton.setImageResource(R.drawable.home_gamerow_more_button);
		}
	}


	}
