/*
 * Drives the game screen for a two-player guessing round. It picks a layout by screen width and
 * takes GameData from GameScreenActivity through setGameData, then rebuilds the current round
 * header, the history list and the guess entry area from that data. A single guess is sent as a
 * Volley PostGuessRequest tagged with this fragment, and a double guess is sent as a
 * PostGuessTask. Each path has success and failure callbacks: success hands the new data to the
 * activity and restarts its updating, and failure puts the typed text back and restores the submit
 * button. setGameData compares each new GameData with the stored one to detect status and round
 * changes, then runs the matching process method. The banana count from GameConstants gates the
 * random-word and double-guess features, and any drop in the count is animated on screen.
 */
package com.EvnoLin.SayTheSameThing.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.EvnoLin.SayTheSameThing.AudioSingleton;
import com.EvnoLin.SayTheSameThing.CompletedRound;
import com.EvnoLin.SayTheSameThing.FacebookHandler;
import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.GameData;
import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.STSTApplication;
import com.EvnoLin.SayTheSameThing.Stamp;
import com.EvnoLin.SayTheSameThing.activities.GameScreenActivity;
import com.EvnoLin.SayTheSameThing.activities.HomeScreenActivity;
import com.EvnoLin.SayTheSameThing.activities.HowToPlayActivity;
import com.EvnoLin.SayTheSameThing.activities.StoreActivity;
import com.EvnoLin.SayTheSameThing.adapters.GameScreenAdapter;
import com.EvnoLin.SayTheSameThing.data.SocialNetwork;
import com.EvnoLin.SayTheSameThing.requests.PostGuessRequest;
import com.EvnoLin.SayTheSameThing.tasks.EndGameTask;
import com.EvnoLin.SayTheSameThing.tasks.PostGuessTask;
import com.EvnoLin.SayTheSameThing.tasks.SayTheSameThingTask;
import com.EvnoLin.SayTheSameThing.util.AnimUtil;
import com.EvnoLin.SayTheSameThing.util.ImageFetcher;
import com.EvnoLin.SayTheSameThing.util.LogUtil;
import com.EvnoLin.SayTheSameThing.views.FriendLabelView;
import com.EvnoLin.SayTheSameThing.views.GuessView;
import com.EvnoLin.SayTheSameThing.views.MaskedImageGameView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAds;
import com.google.analytics.tracking.android.EasyTracker;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.revmob.RevMob;

import java.util.Locale;
import java.util.Random;

/**
 * Every cast of getActivity() to GameScreenActivity assumes this fragment is hosted by that
 * activity; several callbacks also assume getActivity() is non-null when they run.
 */
public class GameScreenFragment extends Fragment {

	private static LogUtil log = new LogUtil(GameScreenFragment.class.getSimpleName());
	/**
	 * Text of the last submitted primary guess; the failure callbacks write it back into sayItEdit
	 * so the player does not have to retype it.
	 */
	protected String guessText;

	//view items
	private TextView roundText;
	/**
	 * Primary guess entry; after a submission it is reused, centred and with the short margin, to
	 * display the guess already sent.
	 */
	private EditText sayItEdit;
	private Button sayItButton;
	private TextView unreadText;
	/**
	 * Container that is scrolled vertically by gameX2Scroll to reveal the second entry field when
	 * the double-guess layout is expanded.
	 */
	private RelativeLayout topLayout;
	private ImageButton x2Button;
	private ImageButton stampButton;
	/**
	 * Bottom bar that slides in and out by its own height; bottomButtonsShowing tracks which way
	 * it last moved.
	 */
	private View bottomButtons;
	
	/**
	 * Holds the "Ending..." dialog shown while EndGameTask runs; it is created in
	 * createDeletePrompt and not dismissed anywhere in this class.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Last GameData applied; setGameData compares the next one against it to decide whether status
	 * or round changed, and newGame clears it.
	 */
	private GameData gameData;
	private ListView gameList;
	/**
	 * Backup guess entry, shown and enabled only while x2Expanded is true.
	 */
	private EditText sayItEdit2;
	private ImageView sayItBackground;
	private ImageView sayItBackgroundDouble;
	private Button sayItButtonDouble;
	/**
	 * Partner avatar; it gets either a fetched image or one of two shared drawables chosen in
	 * setSharedAvatar.
	 */
	private MaskedImageGameView partnerImage;
	private ImageView userImage;
	/**
	 * Current round's guesses; tapping either one sends that guess's id to the activity's
	 * stampGuess.
	 */
	private GuessView userGuess;
	private GuessView partnerGuess;
	private ImageButton endButton;
	private ImageButton chatButton;
	private ImageButton homeButton;
	private ImageButton countsButton;
	private ImageView readyImage;
	
	/**
	 * When true, processFirstUpdate skips the ready and waiting layout changes, and updateGuesses
	 * hides the counts button.
	 */
	private boolean isFinished;

	//for slide-top-to-show-x2-entry layout transitions
	private int sayItEditMarginShort;
	/**
	 * Int animator from 0 to gameX2Scroll that scrolls topLayout; start() expands the double
	 * layout and reverse() collapses it.
	 */
	private ValueAnimator topLayoutAnim;
	private ImageButton howToButton;
	private TextView answerAccepted;
	private FriendLabelView rightLabel;
	private GameScreenAdapter gameAdapter;
	private ProgressBar loadSpinner;
	/**
	 * Set in onActivityCreated and cleared once the partner avatar has been assigned, so
	 * setGameData loads the avatar at most once per view.
	 */
	private boolean loadImage;
	private ImageView introMonkey;
	private ImageView leftBubble;
	private ImageView rightBubble;
	private TextView leftBubbleText;
	private TextView rightBubbleText;
	
	/**
	 * Second word of a double guess; sayItListener sets it to null so a single submission restores
	 * only the primary field on failure.
	 */
	protected String backupGuessText;
	/**
	 * True while the double-guess layout is showing. It is set by x2Listener and by
	 * processFirstUpdate when the server reports a backup guess, and cleared by x2Listener and
	 * processDataNewRound.
	 */
	private boolean x2Expanded;
	/**
	 * Original submit-button label, captured before showProgressView blanks the button, so every
	 * restore path can put it back.
	 */
	private CharSequence sayItButtonText;
	/**
	 * Vertical scroll distance in pixels for topLayout in the double layout, read from a dimension
	 * resource in onCreate.
	 */
	private int gameX2Scroll;
	/**
	 * Set in onActivityCreated; setGameData ignores data until it is true, because the views and
	 * image worker are not ready before then.
	 */
	private boolean isActivityCreated;
	private ImageFetcher mImageWorker;
	/**
	 * True until a non-cached processFirstUpdate runs. While it is true, setGameData falls back to
	 * processFirstUpdate whenever the status has not changed.
	 */
	private boolean firstUpdate;
	private ProgressBar submitProgressView;
	/**
	 * Marks that the current status change follows this player's own successful submission; only
	 * then does a process method call checkInterstitial. setGameData clears it after each status
	 * dispatch.
	 */
	private boolean submittedUpdate = false;
	/**
	 * Set by the random-word button and sent with the next PostGuessRequest, then cleared straight
	 * away so later typed guesses are not flagged.
	 */
	private boolean playedRandom = false;
	
	/**
	 * Handler bound to the looper of the thread that constructs the fragment. It delays the
	 * bottom-bar hide and carries the banana counter updates back from the counting thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Registered in onStart and removed in onDestroy. Only decreases (change < 0) are animated,
	 * and the work is moved onto the UI thread so the listener may be called from any thread.
	 */
	GameConstants.OnBananaCountListener bananaCountListener = new GameConstants.OnBananaCountListener() {
		@Override
		public void onCountChanged(final int bananas, final int change) {
			log.d("banana count has changed, change="+change);
			if (change < 0) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showBananaCountChange(bananas, change);
					}
				});
			}
		}
	};

	/**
	 * Volley success callback for single guesses. A non-null result is applied only while the
	 * fragment is visible and not being removed; otherwise it is dropped. A null result is treated
	 * as a failure and the entry UI is restored.
	 */
	protected Response.Listener<GameData> guessDeliveredListener = new Response.Listener<GameData>() {
		@SuppressLint("NewApi")
		@Override
		public void onResponse(GameData result) {
			log.d("GameScreenFragment guessDeliveredListener onResponse");

			//store the current game data
			if (result != null && isVisible() & !isRemoving()) {
				submittedUpdate = true;
				getGameActivity().setGames(result);
				submissionComplete();
			} else 	if (result == null) {
				Toast.makeText(getActivity(), "Error posting guess", Toast.LENGTH_SHORT).show();
				sayItEdit.setText(guessText);
				AnimUtil.showView(sayItEdit);
				Button button;
				// Whichever submit button is visible shows whether the failed guess was single or
				// double; if neither is visible there is nothing to restore, so the method
				// returns.
				if (sayItButton.getVisibility()==View.VISIBLE) {
					button = sayItButton;
				} else if (sayItButtonDouble.getVisibility()==View.VISIBLE) {
					button = sayItButtonDouble;
					sayItEdit2.setText(backupGuessText);
					sayItEdit2.setGravity(Gravity.CENTER_HORIZONTAL);
					AnimUtil.showView(sayItEdit2);
					AnimUtil.showView(x2Button);	
				} else {
					return;
				}
				// nineoldandroids sets NEEDS_PROXY on platforms without View.setAlpha, and the
				// proxy applies the alpha there; this undoes the 0.5 dimming from
				// showProgressView.
				if (AnimatorProxy.NEEDS_PROXY) {
					AnimatorProxy.wrap(button).setAlpha(1);
				} else {
					button.setAlpha(1);
				}
				AnimUtil.hideView(submitProgressView);
				// Puts back the label that showProgressView cleared.
				button.setText(sayItButtonText);
			}
		}
	};

	/**
	 * Volley error callback for single guesses. It hides the spinner and fades the visible button
	 * from 0.5 back to full alpha over 200 ms, restoring its label at the end, and refills the
	 * entry fields with the submitted text.
	 */
	protected Response.ErrorListener guessErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			log.e("Volley error");
			if (error.getMessage() != null) {
				log.e(error.getMessage());
			}
			Toast.makeText(getActivity(), "Failed to post guess", Toast.LENGTH_LONG).show();
			AnimUtil.hideView(submitProgressView);
			Button button;
			boolean x2Visible = false;
			if (sayItButton.getVisibility()==View.VISIBLE) {
				button = sayItButton;
			} else if (sayItButtonDouble.getVisibility()==View.VISIBLE) {
				button = sayItButtonDouble;
				x2Visible = true;
			} else {
				return;
			}
			// The alpha animation starts at 0.5, which matches the dimmed value set by
			// showProgressView, so the fade has no jump.
			AnimatorSet animation = new AnimatorSet();
			animation.playTogether(ObjectAnimator.ofFloat(button, "alpha", 0.5f, 1));
			animation.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator a) {
					super.onAnimationEnd(a);
					button.setText(sayItButtonText);
				}});
			animation.setDuration(200).start();
			// Left gravity returns the field to editing appearance; the centred look is reserved
			// for an already-submitted guess.
			sayItEdit.setGravity(Gravity.LEFT);
			sayItEdit.setText(guessText);
			// Only the double layout needs the second field and the x2 button brought back,
			// because the single path never hid sayItEdit2.
			if (x2Visible) {
				if (backupGuessText != null) {
					sayItEdit2.setText(backupGuessText);
				}
				AnimUtil.showView(sayItEdit2);
				AnimUtil.showView(x2Button);
			}
			AnimUtil.showView(sayItEdit);
		}
	};

	/**
	 * Completion callback for the double-guess PostGuessTask. It mirrors guessDeliveredListener
	 * but ignores any result once the task has been cancelled, which onDestroy does.
	 */
	protected SayTheSameThingTask.OnCompleteListener<GameData> postGuessListener = new SayTheSameThingTask.OnCompleteListener<GameData>() {
		@SuppressLint("NewApi")
		@Override
		public void onComplete(GameData result) {
			log.d("GameScreenFragment postGuessListener onComplete");

			// After cancellation, cancelListener handles the UI instead, so this check prevents
			// the restore from running twice.
			if (!postGuessTask.isCancelled()) {
				if (result != null && isVisible() & !isRemoving()) {
					submittedUpdate = true;
					//store the current game data
					getGameActivity().setGames(result);
					submissionComplete();
				} else if (result == null) {
					Toast.makeText(getActivity(), "Error posting guess", Toast.LENGTH_SHORT).show();
					sayItEdit.setText(guessText);
					AnimUtil.showView(sayItEdit);
					Button button;
					if (sayItButton.getVisibility()==View.VISIBLE) {
						button = sayItButton;
					} else if (sayItButtonDouble.getVisibility()==View.VISIBLE) {
						button = sayItButtonDouble;
						sayItEdit2.setText(backupGuessText);
						sayItEdit2.setGravity(Gravity.CENTER_HORIZONTAL);
						AnimUtil.showView(sayItEdit2);
						AnimUtil.showView(x2Button);	
					} else {
						return;
					}
					if (AnimatorProxy.NEEDS_PROXY) {
						AnimatorProxy.wrap(button).setAlpha(1);
					} else {
						button.setAlpha(1);
					}
					AnimUtil.hideView(submitProgressView);
					button.setText(sayItButtonText);
				}
			}
		}
	};

	/**
	 * Cancellation callback for PostGuessTask. It performs the same restore as guessErrorListener:
	 * toast, spinner hidden, button faded back to full alpha and the entry text refilled.
	 */
	protected SayTheSameThingTask.OnCancelListener cancelListener = new SayTheSameThingTask.OnCancelListener() {
		@Override
		public void onCancel() {
			log.d("cancelListener");
			Toast.makeText(getActivity(), "Failed to post guess", Toast.LENGTH_LONG).show();
			AnimUtil.hideView(submitProgressView);
			Button button;
			boolean x2Visible = false;
			
			// The visible button decides whether the x2 field must be restored as well; if neither
			// is visible the method returns early.
			if (sayItButton.getVisibility()==View.VISIBLE) {
				button = sayItButton;
			} else if (sayItButtonDouble.getVisibility()==View.VISIBLE) {
				button = sayItButtonDouble;
				x2Visible = true;
			} else {
				return;
			}
			AnimatorSet animation = new AnimatorSet();
			animation.playTogether(ObjectAnimator.ofFloat(button, "alpha", 0.5f, 1));
			animation.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator a) {
					super.onAnimationEnd(a);
					button.setText(sayItButtonText);
				}});
			animation.setDuration(200).start();
			sayItEdit.setGravity(Gravity.LEFT);
			sayItEdit.setText(guessText);
			if (x2Visible) {
				if (backupGuessText != null) {
					sayItEdit2.setText(backupGuessText);
				}
				AnimUtil.showView(sayItEdit2);
				AnimUtil.showView(x2Button);
			}
			AnimUtil.showView(sayItEdit);
		}
	};

	/**
	 * Exception callback for PostGuessTask, with the same restore steps as the cancel and Volley
	 * error paths; the exception itself is not inspected.
	 */
	protected SayTheSameThingTask.OnExceptionListener postGuessExceptionListener = new SayTheSameThingTask.OnExceptionListener() {
		@Override
		public void onException(Exception exception) {
			log.d("postGuessExceptionListener");
			Toast.makeText(getActivity(), "Failed to post guess", Toast.LENGTH_LONG).show();
			AnimUtil.hideView(submitProgressView);
			Button button;
			boolean x2Visible = false;
			if (sayItButton.getVisibility()==View.VISIBLE) {
				button = sayItButton;
			} else if (sayItButtonDouble.getVisibility()==View.VISIBLE) {
				button = sayItButtonDouble;
				x2Visible = true;
			} else {
				return;
			}
			AnimatorSet animation = new AnimatorSet();
			animation.playTogether(ObjectAnimator.ofFloat(button, "alpha", 0.5f, 1));
			animation.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator a) {
					super.onAnimationEnd(a);
					button.setText(sayItButtonText);
				}});
			animation.setDuration(200).start();
			sayItEdit.setGravity(Gravity.LEFT);
			sayItEdit.setText(guessText);		
			if (x2Visible) {
				if (backupGuessText != null) {
					sayItEdit2.setText(backupGuessText);
				}
				AnimUtil.showView(sayItEdit2);
				AnimUtil.showView(x2Button);
			}
			AnimUtil.showView(sayItEdit);
		}
	};

	/**
	 * Double-guess task currently in flight; onDestroy cancels it, and postGuessListener checks
	 * its cancelled flag.
	 */
	private PostGuessTask postGuessTask;

	/**
	 * Tagged with this fragment, so onDestroy's cancelAll(this) drops it along with any other
	 * request this fragment queued.
	 */
	protected PostGuessRequest postGuessRequest;

	protected EndGameTask endGameTask;

	/**
	 * Asks for confirmation, then hides the counts button and asks the activity to finish the game
	 * by hand; Cancel only closes the dialog.
	 */
	private View.OnClickListener thisCountsListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
			dlgAlert.setTitle("This Counts!");
			dlgAlert.setMessage(R.string.this_counts_explanation);
			dlgAlert.setPositiveButton("This Counts!", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					AnimUtil.hideView(countsButton);
					((GameScreenActivity)getActivity()).handleManualFinish();
				}
			});
			dlgAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					//cancel
				}
			});
			dlgAlert.create().show();
		}
	};

	/**
	 * Ending a game always goes through the confirmation prompt in createDeletePrompt.
	 */
	private View.OnClickListener endGameListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			createDeletePrompt();
		}
	};

	/**
	 * Goes up to HomeScreenActivity through NavUtils, so the parent activity is reused rather than
	 * a new home screen being pushed.
	 */
	private View.OnClickListener homeButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			NavUtils.navigateUpTo(getActivity(),
					new Intent(getActivity(), HomeScreenActivity.class));					
		}
	};

	/**
	 * Submits a single guess. The text is read untrimmed, and blank input is ignored. A word this
	 * game already played is rejected locally with a toast. Otherwise the UI switches to the
	 * progress state, the activity's current task is cancelled and a PostGuessRequest is queued.
	 */
	private View.OnClickListener sayItListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			guessText = sayItEdit.getEditableText().toString();
			backupGuessText = null;
			// The trim check already covers an empty string; either way, whitespace-only input is
			// ignored silently.
			if (guessText.length()==0 || guessText.trim().length()==0) {
				return;
			}
			// The keyboard is dismissed before any toast or progress display so both are visible.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(sayItEdit.getWindowToken(), 0);
			// Passing null as the backup means only the primary word is checked against gameData.
			if (hasWordBeenPlayed(guessText, null)) {
				Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.played_word, Toast.LENGTH_LONG);
				toast.show();
			} else {
				showProgressView();
				AnimUtil.hideView(sayItEdit);
				AnimUtil.hideView(x2Button);
				introMonkey.setVisibility(View.GONE);

				LogUtil.log("Guess text: "+guessText);
				((GameScreenActivity)getActivity()).cancelCurrentTask();
				if (gameData != null) {
					// Marks the local copy as in submission right away, before the server replies.
					gameData.setStatus(GameData.SUBMISSION);
				}
				postGuessRequest = new PostGuessRequest(guessText, playedRandom, guessDeliveredListener, guessErrorListener);
				postGuessRequest.setTag(GameScreenFragment.this);
				STSTApplication.getInstance().getRequestQueue().add(postGuessRequest); 
				
				// Cleared after the request captured the flag, so only this submission is marked
				// as random.
				playedRandom = false;
			}
		}
	};

	/**
	 * Debounced hide: each idle event removes the pending runnable and re-posts it, so the bar
	 * disappears only 2 seconds after the last idle event while it is showing.
	 */
	protected void hideBottomButtons() {
		if (bottomButtonsShowing) {
			mHandler.removeCallbacks(hideBottomButtonsRunnable);
			mHandler.postDelayed(hideBottomButtonsRunnable, 2000);
		}
	}

	/**
	 * Slides the bottom bar up into view over 600 ms, cancelling any pending hide first.
	 */
	@SuppressLint("NewApi")
	protected void showBottomButtons() {
		if (!bottomButtonsShowing) {
			LogUtil.log("GameScreenFragment showBottomButtons");
			mHandler.removeCallbacks(hideBottomButtonsRunnable);
			bottomButtonsShowing = true;
			
			if (AnimatorProxy.NEEDS_PROXY) {
				// A translation of 0 means the bar has not been offset yet, for example on first
				// show. It is moved down by its own height so the slide starts off-screen instead
				// of jumping.
				if (AnimatorProxy.wrap(bottomButtons).getTranslationY()==0) {
					AnimatorProxy.wrap(bottomButtons).setTranslationY(bottomButtons.getHeight());
				}
			} else {
				if (bottomButtons.getTranslationY()==0) {
					bottomButtons.setTranslationY(bottomButtons.getHeight());
				}
			}
			bottomButtons.setVisibility(View.VISIBLE);
			ViewPropertyAnimator.animate(bottomButtons)
				.translationY(0)
				.setDuration(600)
				.setStartDelay(0);
		}
	}

	
	/**
	 * A touch scroll brings the bottom bar in, and returning to idle schedules its hide; fling
	 * states leave it as it is.
	 */
	private OnScrollListener scrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			LogUtil.log("GameScreenFragment scrollState="+scrollState);
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				hideBottomButtons();
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				showBottomButtons();
				break;
			default:
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * Shows the submit spinner over the visible button, blanks the button's label and dims it to
	 * 0.5; the failure paths and hideProgressView both assume this 0.5 starting alpha.
	 */
	@SuppressLint("NewApi")
	protected void showProgressView() {
		AnimUtil.showView(submitProgressView);
		Button button;
		if (sayItButton.getVisibility()==View.VISIBLE) {
			button = sayItButton;
		} else if (sayItButtonDouble.getVisibility()==View.VISIBLE) {
			button = sayItButtonDouble;
		} else {
			return;
		}
		button.setText("");
		if (AnimatorProxy.NEEDS_PROXY) {
			AnimatorProxy.wrap(button).setAlpha(.5f);
		} else {
			button.setAlpha(.5f);
		}
	}

	/**
	 * Fades the visible button from 0.5 to 0 while shrinking it horizontally to 0.9, then sets it
	 * gone and restores its label. x2Listener resets scaleX to 1 before showing the double button
	 * again.
	 */
	@SuppressLint("NewApi")
	protected void hideProgressView() {
		AnimUtil.hideView(submitProgressView);
		Button button;
		if (sayItButton.getVisibility()==View.VISIBLE) {
			button = sayItButton;
		} else if (sayItButtonDouble.getVisibility()==View.VISIBLE) {
			button = sayItButtonDouble;
		} else {
			return;
		}
		AnimatorSet animation = new AnimatorSet();
		animation.playTogether(ObjectAnimator.ofFloat(button, "alpha", 0.5f, 0), 
				ObjectAnimator.ofFloat(button, "scaleX", 1f, 0.9f));
		animation.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator a) {
				super.onAnimationEnd(a);
				AnimUtil.setVisibilityGone(button);
				button.setText(sayItButtonText);
			}});
		animation.setDuration(200).start();
	}


	/**
	 * Shared by both entry fields. While there are no rounds yet and fewer than 2 bananas, focus
	 * is refused and the store prompt is shown. Otherwise gaining focus shows the matching submit
	 * button and the x2 button and switches both fields to editing layout.
	 */
	private OnFocusChangeListener editTextFocusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			LogUtil.log("Say It Edit onFocusChange focus="+hasFocus);
			if (hasFocus) {
				// introMonkey is visible only when the game has no rounds and is not waiting (see
				// updateGuesses), so this gates typing the first word on the banana count.
				if (introMonkey.getVisibility() == View.VISIBLE && (GameConstants.getInstance().getBananaCount()<2))  {
					v.clearFocus();
					displayBananaDialog();
				} else {
					if (x2Expanded) {
						AnimUtil.showView(sayItButtonDouble);
					} else {
						AnimUtil.showView(sayItButton);
					}
					AnimUtil.showView(x2Button);
					sayItEdit.setGravity(Gravity.LEFT);
					sayItEdit2.setGravity(Gravity.LEFT);
					((LayoutParams)sayItEdit.getLayoutParams()).rightMargin = (int)getResources().getDimension(R.dimen.sayItEditMarginLong); 
					((LayoutParams)sayItEdit2.getLayoutParams()).rightMargin = (int)getResources().getDimension(R.dimen.sayItEditMarginLong);
				}
			} else {
				// Only the primary field's text is checked, even when sayItEdit2 is the one losing
				// focus. An empty primary field hides the single button and the x2 button;
				// otherwise the text is centred.
				if (sayItEdit.getText().toString().trim().equals("")) {
					AnimUtil.setVisibilityGone(sayItButton);
					AnimUtil.setVisibilityGone(x2Button);
				} else {
					sayItEdit.setGravity(Gravity.CENTER_HORIZONTAL);
				}
			}
		}
	};

	
	/**
	 * Animates a drop in the banana count: the counter starts at the old value (bananas - change)
	 * and steps down by one each interval to the new value, then fades out. Example: bananas=3,
	 * change=-2 gives interval 2000/3 = 666 ms, and offsets 0, -1, -2 show 5, 4, 3 over about two
	 * seconds.
	 */
	protected void showBananaCountChange(final int bananas, final int change) {
		// Both views are looked up through getView each call, so this must run while the
		// fragment's view exists; the runnable posted by bananaCountListener assumes that.
		final View bananaCountBg = getView().findViewById(R.id.banana_indicator);
		final TextView bananaCount = (TextView) getView().findViewById(R.id.bananaCount);
		bananaCount.setText(String.valueOf(bananas-change));
		AnimUtil.fadeInView(bananaCountBg);
		AnimUtil.fadeInView(bananaCount);

		// Runs on a plain thread so the sleeps don't block the UI thread. Every view update is
		// posted back through mHandler, which needs no activity once the screen is left.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop runs -change+1 times, so the whole countdown takes about 2 seconds
				// regardless of the size of the drop.
				long interval = 2000 / (-change+1);
				int offset;
				// Offsets run from 0 down to change inclusive; a change of 0 would run the loop
				// once, but only negative changes reach here.
				for (offset = 0; offset >= change; offset--) {
					try {
						log.d("offset="+offset);
						// Each posted runnable needs its own final copy, because the loop variable
						// keeps changing after the post.
						final int finalOffset = offset;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								bananaCount.setText(String.valueOf(bananas-change+finalOffset));
							}
						});
						Thread.sleep(interval);
					} catch (InterruptedException e) {
						// An interrupt ends the countdown early and skips the fade-out post.
						return;
					}
				}

				mHandler.post(new Runnable() {
					public void run() {
						try {
							AnimUtil.fadeOutAndRemoveView(bananaCount, 200);
							AnimUtil.fadeOutAndRemoveView(bananaCountBg, 200);
						} catch (NullPointerException e) {
							//the views may already be gone
						}
					}
				});
			}
		}).start();			

	}
	
	/**
	 * Submits a double guess. Unlike the single path, both words are trimmed and both are
	 * required. Either word having been played already rejects the whole submission. The request
	 * goes through PostGuessTask, whose three listeners handle success, cancellation and
	 * exceptions.
	 */
	private OnClickListener sayItDoubleListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			guessText = sayItEdit.getEditableText().toString().trim();
			backupGuessText = sayItEdit2.getEditableText().toString().trim();
			
			if (guessText.length()==0 || backupGuessText.length()==0) {
				return;
			}

			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(sayItEdit.getWindowToken(), 0);

			if (hasWordBeenPlayed(guessText, backupGuessText)) {
				Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.played_word, Toast.LENGTH_LONG);
				toast.show();
				return;
			}

			showProgressView();
			AnimUtil.hideView(sayItEdit);
			AnimUtil.hideView(sayItEdit2);
			AnimUtil.hideView(x2Button);

			LogUtil.log("Guess text: "+guessText);
			LogUtil.log("BackupGuess text: "+backupGuessText);
			((GameScreenActivity)getActivity()).cancelCurrentTask();
			if (gameData != null) {
				gameData.setStatus(GameData.SUBMISSION);
			}

			postGuessTask = new PostGuessTask(guessText, backupGuessText);
			postGuessTask.execute();
			postGuessTask.setOnCompleteListener(postGuessListener);
			postGuessTask.setOnCancelListener(cancelListener);
			postGuessTask.setOnExceptionListener(postGuessExceptionListener);
		
		}
	};




	/**
	 * Chat is disabled in onCreateView and enabled only once game data arrives, so the activity
	 * has data when the chat screen loads.
	 */
	private View.OnClickListener chatButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			((GameScreenActivity)getActivity()).loadChatScreen();
		}
	};

	/**
	 * Plays the tap sound before starting the how-to screen.
	 */
	private View.OnClickListener howToListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AudioSingleton.getInstance().playSoundResource(R.raw.tap_up);
			Intent myIntent = new Intent(getActivity(), HowToPlayActivity.class);
			startActivity(myIntent);
		}
	};

	/**
	 * Toggles the double-guess layout. Collapsing reverses the scroll animation and cross-fades
	 * back to the single bubble and button. Expanding requires at least 2 bananas; otherwise the
	 * double-word store prompt is shown.
	 */
	private View.OnClickListener x2Listener = new View.OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			if (x2Expanded) {
				topLayoutAnim.reverse();

				// Focus moves to the primary field before sayItEdit2 is disabled, so a disabled
				// view is not left holding focus.
				if (sayItEdit2.hasFocus()) {
					sayItEdit.requestFocus();
				}

				AnimUtil.fadeInView(sayItBackground, 500);
				AnimUtil.fadeOutView(sayItBackgroundDouble, 500);
				AnimUtil.fadeInView(sayItButton, 500);
				AnimUtil.fadeOutView(sayItButtonDouble, 500);
				AnimUtil.fadeOutView(sayItEdit2, 500);
				sayItEdit2.setEnabled(false);


				x2Expanded = false;
			} else {
				//check to see if we have enough bananas for a double guess.  if not show dialog
				if (GameConstants.getInstance().getBananaCount()<2) {
					log.d("not enough bananas to play double guess");
					displayDoubleWordBananaDialog();						
				} else {
					if (AnimatorProxy.NEEDS_PROXY) {
						// processDataNewRound and hideProgressView leave these views at scaleX
						// 0.9, so they are reset to full width before fading in.
						AnimatorProxy.wrap(sayItBackgroundDouble).setScaleX(1);
						AnimatorProxy.wrap(sayItButtonDouble).setScaleX(1);
					} else {
						sayItBackgroundDouble.setScaleX(1);
						sayItButtonDouble.setScaleX(1);
					}

					topLayoutAnim.start();

					AnimUtil.fadeOutView(sayItBackground, 500);
					AnimUtil.fadeInView(sayItBackgroundDouble, 500);
					AnimUtil.fadeOutView(sayItButton, 500);
					AnimUtil.fadeInView(sayItButtonDouble, 500);
					AnimUtil.fadeInView(sayItEdit2, 500);

					sayItEdit2.setEnabled(true);				
					x2Expanded = true;
				}
			}
		}
	};

	/**
	 * The button's selected state mirrors whether the stamp board is open; the activity resets it
	 * through setStampboardClosed when the board closes by other means.
	 */
	private android.view.View.OnClickListener stampBoardListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (view.isSelected()) {
				((GameScreenActivity)getActivity()).hideStampBoard();
				view.setSelected(false);
			} else {
				((GameScreenActivity)getActivity()).showStampBoard();
				view.setSelected(true);
			}
		}
	};

	/**
	 * Plays a random word for the same 2-banana minimum. A word is drawn uniformly from
	 * R.array.random_word and written into sayItEdit, then sayItListener runs as if the button
	 * were pressed; that listener does not use its view argument, so null is accepted.
	 */
	private View.OnClickListener playRandomWordListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if (GameConstants.getInstance().getBananaCount()<2) {
				log.d("not enough bananas to play word");
				displayBananaDialog();
				
			} else {
				String[] randomWords = getResources().getStringArray(R.array.random_word);
				Random random = new Random();
				String word = randomWords[random.nextInt(randomWords.length)];
				playedRandom = true;
				introMonkey.setVisibility(View.GONE);
				sayItEdit.setVisibility(View.GONE);
				//simulate entering word and hitting say it button to play random word.
				sayItEdit.setText(word);
				sayItListener.onClick(null);
			}
		}
	};
	/**
	 * True while the bottom bar is shown or sliding in; showBottomButtons and hideBottomButtons
	 * both check it so repeated calls do nothing.
	 */
	private boolean bottomButtonsShowing = false;
	
	/**
	 * Slides the bottom bar down by its own height over 600 ms; the view stays VISIBLE, just
	 * translated off-screen.
	 */
	private Runnable hideBottomButtonsRunnable = new Runnable() {
		@Override
		public void run() {
			LogUtil.log("GameScreenFragment hideBottomButtons");
			bottomButtonsShowing = false;
			ViewPropertyAnimator.animate(bottomButtons)
				.translationY(bottomButtons.getHeight())
				.setDuration(600)
				.setStartDelay(0);
		}
	};

	/**
	 * Dimension values are resolved here, before onCreateView, because setupTopLayoutAnimation
	 * there needs gameX2Scroll.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.d("onCreate");
		firstUpdate = true;
		sayItEditMarginShort = (int) getResources().getDimension(R.dimen.sayItEditMarginShort);
		gameX2Scroll = (int) getResources().getDimension(R.dimen.gameX2Scroll);
	}

	/**
	 * Builds the view tree, hides everything that depends on game data, wires all listeners and
	 * prepares the x2 scroll animation. Game data is normally applied later, from
	 * onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log.d("onCreateView start");

		RelativeLayout layout;
		// Width in dp is pixels divided by density. For example, 720 px at density 2.0 gives 360
		// dp and the standard layout, while 480 px at 1.5 gives 320 dp and the compact
		// game_screen_320 layout.
		float widthDP = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density;
		LogUtil.log("GameScreen width dp=" + widthDP + " width pixels=" + getResources().getDisplayMetrics().widthPixels);
		if (widthDP < 360) {
			layout= (RelativeLayout) inflater.inflate(R.layout.game_screen_320, null);
		} else {
			layout= (RelativeLayout) inflater.inflate(R.layout.game_screen, null);	
		}
		
		log.d("onCreateView layout inflated");

		//get top layout holder
		topLayout = (RelativeLayout) layout.findViewById(R.id.gameTopLayout);
		
		bottomButtons = layout.findViewById(R.id.gameBottomBarLayout);
		
		x2Button = (ImageButton) layout.findViewById(R.id.gameX2Button);
		sayItButton = (Button) layout.findViewById(R.id.gameSayItButton);
		// Captured before showProgressView can clear the label, so restores always return the
		// layout's own text.
		sayItButtonText = sayItButton.getText();
		sayItButtonDouble = (Button) layout.findViewById(R.id.gameSayItButtonDouble);
		endButton = (ImageButton) layout.findViewById(R.id.gameEndButton);
		howToButton = (ImageButton) layout.findViewById(R.id.gameHowToButton);
		chatButton = (ImageButton) layout.findViewById(R.id.gameChatImageButton);
		homeButton =  (ImageButton) layout.findViewById(R.id.gameHomeImageButton);
		countsButton = (ImageButton) layout.findViewById(R.id.gameThisCountsButton);
		stampButton = (ImageButton) layout.findViewById(R.id.stampsButton);
		userImage = (ImageView) layout.findViewById(R.id.gameLeftUserImage);
		partnerImage = (MaskedImageGameView) layout.findViewById(R.id.gameRightUserImage);
		rightLabel = (FriendLabelView) layout.findViewById(R.id.rightUserLabel);
		readyImage  = (ImageView) layout.findViewById(R.id.gameReadyImage);
		AnimUtil.setVisibilityGone(readyImage);
		userGuess = (GuessView) layout.findViewById(R.id.gameCurrentLeftText);
		partnerGuess = (GuessView) layout.findViewById(R.id.gameCurrentRightText);
		roundText = (TextView) layout.findViewById(R.id.gameCurrentRoundText);
		introMonkey = (ImageView) layout.findViewById(R.id.game_introMonkey);
		unreadText = (TextView) layout.findViewById(R.id.gameUnreadText);
		leftBubble = (ImageView) layout.findViewById(R.id.left_bubble);
		rightBubble = (ImageView) layout.findViewById(R.id.right_bubble);
		leftBubbleText = (TextView) layout.findViewById(R.id.left_bubble_text);
		rightBubbleText = (TextView) layout.findViewById(R.id.right_bubble_text);
		answerAccepted = (TextView) layout.findViewById(R.id.answerAccepted);
		sayItBackground = (ImageView) layout.findViewById(R.id.gameSayItBackground);
		sayItBackgroundDouble = (ImageView) layout.findViewById(R.id.gameSayItBackgroundDouble);
		submitProgressView = (ProgressBar) layout.findViewById(R.id.submitProgressBar);
		loadSpinner = (ProgressBar) layout.findViewById(R.id.gameLoadSpinner);
		// The spinner stays up until setGameData or hideLoading hides it.
		loadSpinner.setVisibility(View.VISIBLE);

		//set typefaces
		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(),"GothamRnd-Bold.otf");
		roundText.setTypeface(typeface);
		unreadText.setTypeface(typeface);
		leftBubbleText.setTypeface(typeface);
		rightBubbleText.setTypeface(typeface);

		//hide views until the game data arrives
		userGuess.setVisibility(View.GONE);
		partnerGuess.setVisibility(View.GONE);
		roundText.setVisibility(View.GONE);
		introMonkey.setVisibility(View.GONE);
		unreadText.setVisibility(View.GONE);
		stampButton.setVisibility(View.GONE);
		leftBubble.setVisibility(View.GONE);
		rightBubble.setVisibility(View.GONE);
		leftBubbleText.setVisibility(View.GONE);
		rightBubbleText.setVisibility(View.GONE);
		sayItButton.setVisibility(View.GONE);
		countsButton.setVisibility(View.GONE);

		// Both guess views share the activity's stamp image worker for drawing stamps.
		userGuess.setImageWorker(((GameScreenActivity)getActivity()).getImageStampWorker());
		partnerGuess.setImageWorker(((GameScreenActivity)getActivity()).getImageStampWorker());

		gameList = (ListView) layout.findViewById(R.id.gameList);
		//add a spacer
		View header = new View(getActivity());
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int) getResources().getDimension(R.dimen.list_spacer_height));
		header.setLayoutParams(layoutParams);
		gameList.addHeaderView(header);
		gameList.setHeaderDividersEnabled(false);

		// This adapter is not stored in gameAdapter, so the first updateGuesses call creates and
		// sets a fresh one.
		if (gameData != null) {
			gameList.setAdapter(new GameScreenAdapter(getActivity(), gameData.getRounds()));
		}
		gameList.setOnScrollListener(scrollListener);
		
		sayItEdit = (EditText) layout.findViewById(R.id.gameSayItEdit);
		sayItEdit.setTypeface(typeface);
		sayItEdit2 = (EditText) layout.findViewById(R.id.gameSayItEdit2);
		sayItEdit2.setTypeface(typeface);
		
		sayItEdit.setOnFocusChangeListener(editTextFocusListener);
		sayItEdit2.setOnFocusChangeListener(editTextFocusListener);

		x2Button.setOnClickListener(x2Listener);
		endButton.setOnClickListener(endGameListener);
		homeButton.setOnClickListener(homeButtonListener);
		sayItButton.setOnClickListener(sayItListener);
		sayItButtonDouble.setOnClickListener(sayItDoubleListener);
		chatButton.setOnClickListener(chatButtonListener);
		// Disabled until setGameData or hideLoading enables it, so chat cannot open before game
		// data exists.
		chatButton.setEnabled(false);
		countsButton.setOnClickListener(thisCountsListener);
		howToButton.setOnClickListener(howToListener);
		stampButton.setOnClickListener(stampBoardListener);
		introMonkey.setOnClickListener(playRandomWordListener);

		// Must run after onCreate has read gameX2Scroll, since the animator's end value is fixed
		// when it is built.
		setupTopLayoutAnimation();

		log.d("onCreateView end");
		return layout;
	}

	/**
	 * Marks the fragment ready for setGameData, loads the player's own avatar, then pulls any game
	 * data the activity already holds and applies it.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isActivityCreated = true;
		log.d("onActivityCreated");

		//get the image worker for loading images asynchronously
		mImageWorker = ((GameScreenActivity)getActivity()).getImageWorker();

		//get images loaded into image views
		log.d("setting userImage: " + FacebookHandler.currentUser.getImageUrl());
		mImageWorker.loadImage(FacebookHandler.currentUser.getImageUrl(), userImage);
		// Enables the one-time partner avatar load in setGameData.
		loadImage = true;

		// The field is assigned first and then passed to setGameData, so the change detection
		// there compares the data with itself and only the firstUpdate path runs.
		gameData = ((GameScreenActivity)getActivity()).getGameData();

		if (gameData != null) {
			log.d("game data is not null");
			setGameData(gameData);
		}
	}

	/**
	 * The banana listener is registered from onStart, but it is removed only in onDestroy.
	 */
	@Override
	public void onStart() {
		super.onStart();
		log.d("onStart");
		GameConstants.getInstance().setOnBananaCountListener(bananaCountListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		log.d("onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		log.d("onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		log.d("onStop");
	}

	/**
	 * Stops pending guess submissions so their callbacks do not touch this fragment after it is
	 * destroyed. cancel(false) does not interrupt the task; it lets postGuessListener see the
	 * cancelled flag.
	 */
	@Override
	public void onDestroy() {
		log.d("remove banana count listener");
		if (postGuessTask != null) {
			postGuessTask.cancel(false);
		}
		STSTApplication.getInstance().getRequestQueue().cancelAll(this);
		GameConstants.getInstance().removeOnBananaCountListener(bananaCountListener);
		super.onDestroy();
	}



	/**
	 * Applies new game data, but only once the activity is created and attached. A null game
	 * raises the connection-error dialog. Otherwise it loads the partner avatar once, detects
	 * status and round changes against the stored data, updates the unread badge, and dispatches
	 * to the matching process method.
	 */
	public void setGameData(GameData game) {
		log.d("setGameData");

		if (!isDetached() && isActivityCreated && getActivity()!=null) {
			boolean newStatus = false;
			boolean newRound = false;

			if (game == null) {
				// Should only be null if there is an issue retrieving the game.
				connectionErrorNotify();
			} else {

				// The partner avatar is set once: a shared avatar for GAMECENTER partners or for
				// random partners who hide their photo, otherwise the partner's image URL; with no
				// URL it is retried on the next update.
				if (loadImage && game !=null && game.getPartner() != null) {
					log.d("setGameData loadPartnerImage");
					if (game.getPartner().getSocialNetwork() == SocialNetwork.GAMECENTER || (game.isRandomPartner() && !game.getPartner().doesPartnerShowPhotoToRandom())) {
						log.d("setGameData loadPartnerImage gamecenter");
						setSharedAvatar(game.getPartner().getGameServerId());
						loadImage = false;
					} else if (game.getPartner().getImageUrl() != null) {
						log.d("setGameData loadPartnerImage url");
						mImageWorker.loadImage(game.getPartner().getImageUrl(), partnerImage);
						loadImage = false;
					}
				}
				
				
				// The change flags must be computed before gameData is overwritten below.
				if (gameData != null) {
					if (game.getStatus() != gameData.getStatus()) {
						log.d("Game status change: " + gameData.getStatus() + " -> " + game.getStatus());
						newStatus = true;
					}
					if (game.getRounds() != null && gameData.getRounds()!= null) {
						// Example: 3 stored rounds and 5 new ones give diff 2 and set newRound. A
						// diff of exactly 1 is not flagged here, but the IN_PLAY branch below
						// still runs processDataNewRound whenever rounds exist.
						int diff =  game.getRounds().size() - gameData.getRounds().size();
						log.d("round diff="+diff);
						if (diff > 1) {
							newRound = true;
						} else if (game.getStatus() == GameData.OPPONENT_READY && gameData.getStatus() == GameData.IS_WAITING) {
							newRound = true;
						}
					}
				}

				gameData = game;

				if (gameData.getUnread() != 0) {
					chatButton.setImageResource(R.drawable.game_chat_unread_button); 
					unreadText.setText(String.valueOf(gameData.getUnread()));
					unreadText.setVisibility(View.VISIBLE);
					// The chat sound plays on every update that carries a nonzero unread count,
					// not only when the count grows.
					AudioSingleton.getInstance().playSoundResource(R.raw.chat_message);

				} else {
					chatButton.setImageResource(R.drawable.game_chat_button);
					unreadText.setText("");
					unreadText.setVisibility(View.GONE);
				}

				
				// Waiting with no completed rounds means the first guess is in, so the accepted
				// banner replaces the intro button.
				if (gameData != null && gameData.getStatus() == GameData.IS_WAITING && gameData.getRounds().size() == 0) {
					AnimUtil.showView(answerAccepted);
					introMonkey.setVisibility(View.GONE);
				} else {
					AnimUtil.hideView(answerAccepted);
				}


				try {
					// Status changes take priority; firstUpdate is consulted only when the status
					// is unchanged.
					if (newStatus) {
						switch (gameData.getStatus()) {
						case GameData.OPPONENT_READY:
							if (newRound) {
								processDataNewRound(game);
							}
							processDataOpponentReady(game);
							break;
						case GameData.IS_WAITING:
							processDataWaitingOnOpponent(game);
							break;
						case GameData.IN_PLAY:
							if (game.getRounds().size() == 0) {
								processFirstUpdate(game);
							} else {
								processDataNewRound(game);
							}
							break;
						default:
							break;
						}
						// Cleared after any status dispatch, so an interstitial check can follow
						// only the first status change after this player's own submission.
						submittedUpdate = false;
					} else 	if (firstUpdate) {
						processFirstUpdate(game);
					}

					loadSpinner.setVisibility(View.GONE);
					sayItEdit.setEnabled(true);
					chatButton.setEnabled(true);

					// The bottom bar stays shown for games with fewer than 3 completed rounds;
					// later games only schedule its hide.
					if (game.getCompletedRounds()<3) {
						showBottomButtons();
					} else {
						hideBottomButtons();
					}
					
					log.d("setGameData complete");
				} catch (IllegalStateException e) {
					log.e("error setting game data", e);
				}
			}
		} else {
			log.d("Fragment detached or activity not ready");
		}
	}

	/**
	 * Plays the new-round transition as one sequence: the entry bubble hides (200 ms), both
	 * players' words pop in (200 ms), hold 1500 ms and pop out (200 ms), the round header and
	 * guesses appear (200 ms), then the empty entry bubble returns (200 ms), about 2.5 s in total.
	 * rounds.get(0) is treated as the round just completed.
	 */
	private void processDataNewRound(GameData game) {
		log.d("processDataNewRound");
		setViewAlpha(gameList, 1f);
		AudioSingleton.getInstance().playSoundResource(R.raw.new_round);
		// If showAd throws a NullPointerException, for example with no activity, the whole
		// transition is abandoned.
		try {
		   ((GameScreenActivity)getActivity()).showAd();	
		} catch (NullPointerException e) {
			return;
		}
		
		//completely reset the layout to "ready to enter guess" mode. clear everything out, etc. make sure everything is the default view status.
		//rearrange items for a fresh view.  hide the edittexts and show the guesses.
		//clear the edit texts and set the new background absed on whether the x2 button has been pressed or not.

		if (readyImage.getVisibility() == View.VISIBLE) {
			AnimUtil.hideView(readyImage);
			AnimUtil.hideView(introMonkey);
		}

		if (submitProgressView.getVisibility() == View.VISIBLE) {
			hideProgressView();
		}
		
		if (answerAccepted.getVisibility() == View.VISIBLE) {
			AnimUtil.hideView(answerAccepted);
		}
		
		//Scroll the topLayout view back to pre-x2 scroll position.
		topLayout.scrollTo(0, 0);
		gameList.smoothScrollToPosition(0);
		
		AnimUtil.hideView(sayItButton);
		AnimUtil.hideView(sayItButtonDouble);
		AnimUtil.hideView(sayItEdit);

		AnimatorSet hideSayItBubbleSet = new AnimatorSet();
		if (x2Expanded) {
			hideSayItBubbleSet.playTogether(ObjectAnimator.ofFloat(sayItBackgroundDouble, "alpha", 1f, 0f),
					ObjectAnimator.ofFloat(sayItBackgroundDouble, "scaleX", 1f, 0.9f));
			hideSayItBubbleSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator a) {
					super.onAnimationEnd(a);
					AnimUtil.setVisibilityInvisible(sayItBackgroundDouble);
				}});
			// The next round starts in single-guess layout; the player must tap x2 again, which
			// re-checks the banana count.
			x2Expanded = false;
		} else {
			hideSayItBubbleSet.playTogether(ObjectAnimator.ofFloat(sayItBackground, "alpha", 1f, 0f),
					ObjectAnimator.ofFloat(sayItBackground, "scaleX", 1f, 0.9f));
			hideSayItBubbleSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator a) {
					super.onAnimationEnd(a);
					AnimUtil.setVisibilityInvisible(sayItBackground);
				}});
		}
		hideSayItBubbleSet.setDuration(200).start();

		// Assumes at least one completed round, which holds on the paths that call this method.
		final CompletedRound round = game.getRounds().get(0);

		leftBubbleText.setText(round.getUserGuess().toUpperCase(Locale.US));
		rightBubbleText.setText(round.getPartnerGuess().toUpperCase(Locale.US));
			
		AnimatorSet addBubblesSet = new AnimatorSet();
		addBubblesSet.playTogether(ObjectAnimator.ofFloat(leftBubble, "alpha", 0f, 1f),
				ObjectAnimator.ofFloat(leftBubble, "scaleX", 0.9f, 1f),
				ObjectAnimator.ofFloat(rightBubble, "alpha", 0f, 1f),
				ObjectAnimator.ofFloat(rightBubble, "scaleX", 0.9f, 1f),
				ObjectAnimator.ofFloat(leftBubbleText, "alpha", 0f, 1f),
				ObjectAnimator.ofFloat(leftBubbleText, "scaleX", 0.9f, 1f),
				ObjectAnimator.ofFloat(rightBubbleText, "alpha", 0f, 1f),
				ObjectAnimator.ofFloat(rightBubbleText, "scaleX", 0.9f, 1f));
		addBubblesSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator a) {
				super.onAnimationStart(a);
				leftBubble.setVisibility(View.VISIBLE);
				rightBubble.setVisibility(View.VISIBLE);
				leftBubbleText.setVisibility(View.VISIBLE);
				rightBubbleText.setVisibility(View.VISIBLE);
			}});
		addBubblesSet.setDuration(200);

		// The text and click handlers are swapped once each view has hidden; these animations run
		// alongside the sequence below, which fades the same views back in.
		AnimUtil.hideView(userGuess, new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator a) {
				setUserGuess(round);
				userGuess.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((GameScreenActivity)getActivity()).stampGuess(userGuess, round.getUserGuessId());
					}
				});
				userGuess.clearStamps();
			}
		});

		AnimUtil.hideView(partnerGuess, new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator a) {
				partnerGuess.setText(round.getPartnerGuess().toUpperCase(Locale.US));
				partnerGuess.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((GameScreenActivity)getActivity()).stampGuess(partnerGuess, round.getPartnerGuessId());
					}
				});
				partnerGuess.clearStamps();
			}
		});
		
		AnimUtil.hideView(roundText, new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator a) {
				roundText.setText(round.getRound()+"");
			}
		});
		
		AnimatorSet removeBubblesSet = new AnimatorSet();
		removeBubblesSet.setStartDelay(1500);
		removeBubblesSet.playTogether(ObjectAnimator.ofFloat(leftBubble, "alpha", 1f, 0f),
				ObjectAnimator.ofFloat(leftBubble, "scaleX", 1f, 0.9f),
				ObjectAnimator.ofFloat(rightBubble, "alpha", 1f, 0f),
				ObjectAnimator.ofFloat(rightBubble, "scaleX", 1f, 0.9f),
				ObjectAnimator.ofFloat(leftBubbleText, "alpha", 1f, 0f),
				ObjectAnimator.ofFloat(leftBubbleText, "scaleX", 1f, 0.9f),
				ObjectAnimator.ofFloat(rightBubbleText, "alpha", 1f, 0f),
				ObjectAnimator.ofFloat(rightBubbleText, "scaleX", 1f, 0.9f));
		removeBubblesSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator a) {
				super.onAnimationEnd(a);
				leftBubble.setVisibility(View.GONE);
				rightBubble.setVisibility(View.GONE);
				leftBubbleText.setVisibility(View.GONE);
				rightBubbleText.setVisibility(View.GONE);
			}});

		removeBubblesSet.setDuration(200);

		AnimatorSet showGuessesSet = new AnimatorSet();
		showGuessesSet.playTogether(ObjectAnimator.ofFloat(roundText, "alpha", 0f, 1f),
				ObjectAnimator.ofFloat(roundText, "scaleX", 0.9f, 1f),
				ObjectAnimator.ofFloat(userGuess, "alpha", 0f, 1f),
				ObjectAnimator.ofFloat(userGuess, "scaleX", 0.9f, 1f),
				ObjectAnimator.ofFloat(partnerGuess, "alpha", 0f, 1f),
				ObjectAnimator.ofFloat(partnerGuess, "scaleX", 0.9f, 1f),
				ObjectAnimator.ofFloat(countsButton, "alpha", 0f, 1f),
				ObjectAnimator.ofFloat(countsButton, "scaleX", 0.9f, 1f));
		showGuessesSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator a) {
				super.onAnimationStart(a);
				roundText.setVisibility(View.VISIBLE);
				userGuess.setVisibility(View.VISIBLE);
				partnerGuess.setVisibility(View.VISIBLE);
				// Reads the field at animation time, so a finish request that arrives during the
				// transition still suppresses the counts button.
				if (!gameData.isFinishRequested()) {
					countsButton.setVisibility(View.VISIBLE);
				}
			}});
		showGuessesSet.setDuration(200);

		// Both fields are cleared before showSayItHereSet fades the primary one back in, so no old
		// guess flashes.
		sayItEdit.setText("");
		sayItEdit2.setText("");
		
		AnimatorSet showSayItHereSet = new AnimatorSet();
		showSayItHereSet.playTogether(ObjectAnimator.ofFloat(sayItBackground, "alpha", 0f, 1f),
				ObjectAnimator.ofFloat(sayItBackground, "scaleX", 0.9f, 1f),
				ObjectAnimator.ofFloat(sayItEdit, "alpha", 0f, 1f),
				ObjectAnimator.ofFloat(sayItEdit, "scaleX", 0.9f, 1f));
		showSayItHereSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator a) {
				super.onAnimationStart(a);
				sayItBackground.setVisibility(View.VISIBLE);
				sayItEdit.setVisibility(View.VISIBLE);
			}});
		showSayItHereSet.setDuration(200);

		AnimatorSet s = new AnimatorSet();
		// playSequentially makes each set start when the previous one ends; removeBubblesSet's
		// 1500 ms start delay is the pause while both words are shown.
		s.playSequentially(hideSayItBubbleSet, addBubblesSet, removeBubblesSet, showGuessesSet, showSayItHereSet);
		s.start();
		
		//update the adapter after the animations are started
		log.d("update Adapter - rounds="+game.getRounds().size());
		// Relies on updateGuesses having created gameAdapter on an earlier update.
		gameAdapter.refill(game.getRounds());
		gameList.invalidateViews();
		
		// Interstitials are counted per round and checked only after this player's own submission
		// triggered the change.
		if (submittedUpdate) {
			checkInterstitial(game.getRounds().size(), game.getAdFreq(), game.getAdService());
		}
	}

	/**
	 * Shows the partner-ready marker and hides the counts button. The entry field is cleared only
	 * when it lacks focus, so a word the player is typing is kept.
	 */
	private void processDataOpponentReady(GameData game) {
		log.d("processDataOpponentReady");
		AnimUtil.showView(readyImage);

		if (!sayItEdit.hasFocus()) {
			sayItEdit.setText("");
		}

		AnimUtil.hideView(countsButton);

		AudioSingleton.getInstance().playSoundResource(R.raw.partner_ready);

		//set views to the ready state
		setViewAlpha(gameList, 1f);
		setViewAlpha(userGuess, 1f);
		setViewAlpha(partnerGuess, 1f);
		setViewAlpha(roundText, 1f);
		
	}

	/**
	 * Shows the submitted guess, centred with the short margin, in the entry field, and the backup
	 * guess too when the double layout is still expanded and the server returned one; the spinner
	 * and ready marker go away.
	 */
	private void processDataWaitingOnOpponent(GameData game) {
		log.d("processDataWaitingOnOpponent");
		setViewAlpha(gameList, 1f);
		AudioSingleton.getInstance().playSoundResource(R.raw.guess_received);
		hideProgressView();		
		AnimUtil.hideView(readyImage);

		sayItEdit.clearFocus();

		sayItEdit.setGravity(Gravity.CENTER);
		((LayoutParams)sayItEdit.getLayoutParams()).rightMargin = sayItEditMarginShort;
		sayItEdit.setText(game.getUserGuess());
		AnimUtil.showView(sayItEdit);


		if (x2Expanded && game.getBackupGuess() != null) {
			sayItEdit2.clearFocus();

			sayItEdit2.setGravity(Gravity.CENTER);
			((LayoutParams)sayItEdit2.getLayoutParams()).rightMargin = sayItEditMarginShort;
			sayItEdit2.setText(game.getBackupGuess());
			AnimUtil.showView(sayItEdit2);
		}

		AnimUtil.hideView(countsButton);
		
		
		if (submittedUpdate) {
			checkInterstitial(game.getRounds().size(), game.getAdFreq(), game.getAdService());
		}
	}



	/**
	 * Lays out the screen from the first data for this view. Cached data is dimmed to 0.5 and
	 * leaves firstUpdate true, so the next non-cached update runs this again at full alpha.
	 */
	private void processFirstUpdate(GameData game) {
		log.d("processFirstUpdate");

		if (!game.isCachedGame()) {
			firstUpdate = false;
			setViewAlpha(gameList, 1f);
			setViewAlpha(userGuess, 1f);
			setViewAlpha(partnerGuess, 1f);
		} else {
			log.d("loading from cache");
			setViewAlpha(gameList, 0.5f);
			setViewAlpha(userGuess, 0.5f);
			setViewAlpha(partnerGuess, 0.5f);
		}

		// Update this screen with the new data
		int status = game.getStatus();

		// The ready and waiting layout changes apply only while the game is not marked finished;
		// the partner label and guesses are updated either way.
		if (!isFinished) {
			if (status == GameData.OPPONENT_READY) {
				readyImage.setVisibility(View.VISIBLE);
				countsButton.setVisibility(View.GONE);
				if (!game.isCachedGame()) {
					AudioSingleton.getInstance().playSoundResource(R.raw.partner_ready);
				}
			} else {
				readyImage.setVisibility(View.GONE);
			}

			if (status == GameData.IS_WAITING) {
				log.d("isWaiting");
				// Skipped while the field has focus, so text the player is typing is never
				// replaced.
				if (!sayItEdit.hasFocus()) {
					log.d("isWaiting & sayItEdit does not have focus");
					sayItEdit.setGravity(Gravity.CENTER);
					((LayoutParams)sayItEdit.getLayoutParams()).rightMargin = sayItEditMarginShort;
					sayItEdit.setText(game.getUserGuess());
					// A backup guess from the server means a double guess was sent, so the double
					// layout is restored directly, without animation or a banana check.
					if (game.getBackupGuess() != null) {
						LogUtil.log("GameScreenFragment x2Expanded=true");
						x2Expanded = true;

						sayItEdit2.setGravity(Gravity.CENTER);
						((LayoutParams)sayItEdit2.getLayoutParams()).rightMargin = sayItEditMarginShort;
						sayItEdit2.setText(game.getBackupGuess());

						AnimUtil.setVisibilityInvisible(sayItBackground);
						sayItBackgroundDouble.setVisibility(View.VISIBLE);
						sayItEdit2.setVisibility(View.VISIBLE);
						
						// Jumps straight to the expanded scroll position; topLayoutAnim is not run
						// here.
						topLayout.scrollTo(0, gameX2Scroll);
					}
				}
				
				AnimUtil.setVisibilityGone(countsButton);
			} else {
				log.d("not Waiting");
				if (!sayItEdit.hasFocus()) {
					log.d("sayItEdit does not have focus");
					((LayoutParams)sayItEdit.getLayoutParams()).rightMargin = sayItEditMarginShort;
					sayItEdit.setText("");
				}

				// The second field is cleared only if the double layout is open and the player is
				// not typing in it.
				if (x2Expanded && !sayItEdit2.hasFocus()) {
					sayItEdit2.setGravity(Gravity.LEFT);
					((LayoutParams)sayItEdit2.getLayoutParams()).rightMargin = sayItEditMarginShort;
					sayItEdit2.setText("");
				}
			}

		}
			if (gameData.getPartner() != null) {
				rightLabel.setText(gameData.getPartner().getName().toUpperCase(Locale.US));
			}
			 // Refills the list and the current round header for both the cached and the live
			 // passes.
			 updateGuesses(game);
		sayItEdit.setEnabled(true);
	}

	/**
	 * Sets alpha through the nineoldandroids proxy on platforms without View.setAlpha, directly
	 * otherwise.
	 */
	@SuppressLint("NewApi")
	private void setViewAlpha(View view, float alpha) {
		if (AnimatorProxy.NEEDS_PROXY) {
			AnimatorProxy.wrap(view).setAlpha(alpha);
		} else {
			view.setAlpha(alpha);
		}
	}



	/**
	 * Creates the list adapter on first use, then refills it on later calls. It sets the current
	 * round header from rounds.get(0), dimmed for cached data. With no rounds it shows the intro
	 * random-word button, unless the game is waiting on the partner.
	 */
	private void updateGuesses(GameData game) {
		if (gameAdapter == null) {
			log.d("updateGuesses create new adapter");
			try {
				gameAdapter = new GameScreenAdapter(getActivity(), game.getRounds());
				gameList.setAdapter(gameAdapter);
				log.d("updateGuesses adapter set");
			} catch (NullPointerException e) {
				log.e("updateGuesses creating adapter failed");
				return;
			}
		} else {
			log.d("updateGuesses refill adapter");
			gameAdapter.refill(game.getRounds());
			gameList.invalidateViews();
		}

		if (game.getRounds() != null && !game.getRounds().isEmpty()) {
			introMonkey.setVisibility(View.GONE);
			stampButton.setVisibility(View.VISIBLE);
			if (game.getRounds().size() > 0) {
				CompletedRound round = game.getRounds().get(0);

				setUserGuess(round);
				setPartnerGuess(round);

				roundText.setText(round.getRound()+"");
				if (!game.isCachedGame()) {
					setViewAlpha(userGuess, 1f);
					setViewAlpha(partnerGuess, 1f);
					setViewAlpha(roundText, 1f);
				} else {
					setViewAlpha(userGuess, 0.5f);
					setViewAlpha(partnerGuess, 0.5f);
					setViewAlpha(roundText, 0.5f);
				}
				roundText.setVisibility(View.VISIBLE);
				userGuess.setVisibility(View.VISIBLE);
				partnerGuess.setVisibility(View.VISIBLE);
				
				// The counts button is offered only while the game is in play, not finished, and
				// no finish has been requested.
				if (gameData.getStatus() == GameData.IN_PLAY && !isFinished && !gameData.isFinishRequested()) {
					AnimUtil.showView(countsButton);
				} else {
					AnimUtil.hideView(countsButton);
				}
			} else {
				userGuess.setVisibility(View.GONE);
				partnerGuess.setVisibility(View.GONE);
				roundText.setVisibility(View.GONE);
			}
		} else {
			// While waiting on the partner's first-round reply, the intro button stays hidden so a
			// second word cannot be played.
			if (game.getStatus() != GameData.IS_WAITING) {
				introMonkey.setVisibility(View.VISIBLE);
			}
			userGuess.setVisibility(View.GONE);
			partnerGuess.setVisibility(View.GONE);
			roundText.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows an interstitial every adFreq rounds when the activity is showing ads. Example: adFreq
	 * 3 shows on rounds 3, 6 and 9, and round 7 gives 7 % 3 = 1, so nothing is shown. An adFreq of
	 * 0 or a round number of 0 disables it before the modulo.
	 */
	private void checkInterstitial(int roundNumber, int adFreq, String adService) {
		if (getGameActivity().isShowingAds() && roundNumber > 0 && adFreq != 0){
			try {
				if (roundNumber % adFreq == 0) {
					// adService is compared with equals on the receiver, so a null service name
					// throws a NullPointerException, which the catch below logs.
					if (adService.equals("Chartboost")) {
						((GameScreenActivity)getActivity()).cb.showInterstitial();
					} else if (adService.equals("AdColony")) {

					} else if (adService.equals("RevMob")) {
						RevMob revmob = RevMob.session();
						revmob.showFullscreen(getActivity());
					} else if (adService.equals("Flurry")) {
						FlurryAds.fetchAd(getActivity(), "INTERSTITIAL_GAME_SCREEN", ((GameScreenActivity)getActivity()).mFlurryBanner, FlurryAdSize.FULLSCREEN);
					} else {
						//default to AdMob for any other ad service
						((GameScreenActivity)getActivity()).showAdMobInterstitial(); 
					}
				}
			} catch (NullPointerException e) {
				//trying to show an unassigned ad
				log.e("unable to show interstitial", e);
			}
		}
	}

	/**
	 * Replaces the partner guess text and stamps with the given round's, and rebinds the tap
	 * handler to that round's partner guess id so stamps go to the right guess.
	 */
	private void setPartnerGuess(final CompletedRound round) {
		partnerGuess.setText(round.getPartnerGuess().toUpperCase(Locale.US));
		partnerGuess.clearStamps(); 
		if (round.getPartnerStampList() != null) {
			for (Stamp stamp : round.getPartnerStampList()) {
				partnerGuess.addStamp(stamp);
			}
		}
		partnerGuess.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GameScreenActivity)getActivity()).stampGuess(partnerGuess, round.getPartnerGuessId());
			}
		});
	}

	/**
	 * Same as setPartnerGuess for the player's own guess. processDataNewRound calls it after the
	 * hide animation so the text changes while it is invisible.
	 */
	protected void setUserGuess(final CompletedRound round) {
		userGuess.setText(round.getUserGuess().toUpperCase(Locale.US));
		userGuess.clearStamps(); 
		if (round.getUserStampList() != null) {
			LogUtil.log("GameScreenAdapter adding "+round.getUserStampList().size()+" stamps to user guess");
			for (Stamp stamp : round.getUserStampList()) {
				userGuess.addStamp(stamp);
			}
		}
		userGuess.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GameScreenActivity)getActivity()).stampGuess(userGuess, round.getUserGuessId());
			}
		});
	}

	/**
	 * Resets state for another game shown in this fragment. If the double layout is open, it runs
	 * the x2 collapse branch directly; that branch neither checks bananas nor uses its view
	 * argument.
	 */
	public void newGame() {
		firstUpdate = true;
		gameData = null;
		AnimUtil.setVisibilityGone(submitProgressView);
		if (x2Expanded) {
			x2Listener.onClick(null);
		}
		sayItEdit.setText("");
		sayItEdit.setVisibility(View.VISIBLE);
	}

	/* Checks whether the guess or the backup guess has already been played in this game. */
	private boolean hasWordBeenPlayed(String guess, String backupGuess){
		boolean hasPlayed = false;
		if (gameData != null) {
			if (gameData.hasPlayed(guess)) {
				hasPlayed = true;
			} else {
				// The backup word is checked only when the primary word has not been played; a
				// null backup skips the check.
				if (backupGuess != null && gameData.hasPlayed(backupGuess)) {
					hasPlayed = true;
				}
			}
		}
		return hasPlayed;
	}

	/**
	 * Restarts the activity's updating, which the submit listeners cancelled before posting; a
	 * detached fragment makes getActivity() null, which is caught and logged.
	 */
	private void submissionComplete() {
		try {
			((GameScreenActivity)getActivity()).startUpdating();
		} catch (NullPointerException e) {
			log.e("submissionComplete", e);
		}
	}

	/**
	 * Non-cancelable confirmation. On Yes it logs an analytics event with the completed round
	 * count, or 0 with no data, shows a progress dialog and starts EndGameTask against the
	 * activity.
	 */
	private void createDeletePrompt() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("End Game?").setMessage("Are you sure you want to end this game?")
		.setCancelable(false)
		.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				EasyTracker easyTracker = EasyTracker.getTracker();
				easyTracker.sendEvent("game", "ended", "rounds", gameData!=null?gameData.getCompletedRounds():0l);

				progressDialog = ProgressDialog.show(getActivity(), "",
						"Ending...", true);
				endGameTask = new EndGameTask(((GameScreenActivity)getActivity()));
				endGameTask.execute();
				dialog.dismiss();
			}
		})
		.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Builds the 500 ms animator from 0 to gameX2Scroll. Each frame scrolls topLayout to the
	 * animated value, so reverse() in x2Listener plays the same path back to 0.
	 */
	private void setupTopLayoutAnimation() {
		topLayoutAnim = ValueAnimator.ofInt(0, gameX2Scroll);
		topLayoutAnim.setDuration(500);
		topLayoutAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator anim) {
				topLayout.scrollTo(0, (Integer) anim.getAnimatedValue());
			}
		});
	}

	/**
	 * Picks one of two shared avatars by parity of the partner's server id; for example, id 7
	 * gives shared_avatar1 and id 8 gives shared_avatar0.
	 */
	private void setSharedAvatar(int id) {
		log.d("set MaskedImageGameView resource");
		partnerImage.setImageResource(((id%2)==0) ? R.drawable.shared_avatar0 : R.drawable.shared_avatar1);
	}



	/**
	 * Called by the activity when the stamp board closes, so the next tap of the stamp button
	 * opens it again.
	 */
	public void setStampboardClosed() {
		stampButton.setSelected(false);
	}

	/**
	 * Only option is OK, which leaves the game screen for the home screen, since there is no data
	 * to show.
	 */
	public void connectionErrorNotify() {
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
		dlgAlert.setTitle("Oops!");
		dlgAlert.setMessage("Could not update game! There was a connection "
				+ "problem!");
		dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
				NavUtils.navigateUpTo(getActivity(),
						new Intent(getActivity(), HomeScreenActivity.class));		
			}
		});
		dlgAlert.create().show();
	}

	/**
	 * Blocks typing and chat while the activity reloads; hideLoading or the next setGameData
	 * re-enables both.
	 */
	public void showLoading() {
		loadSpinner.setVisibility(View.VISIBLE);
		chatButton.setEnabled(false);
		sayItEdit.setEnabled(false);

	}

	public void hideLoading() {
		loadSpinner.setVisibility(View.GONE);
		chatButton.setEnabled(true);
		sayItEdit.setEnabled(true);
	}

	/**
	 * Store prompt for too few bananas to play a word; Yes opens StoreActivity and No just closes
	 * the dialog.
	 */
	private void displayBananaDialog() {
		log.d("show banana alert");
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		alertDialogBuilder.setTitle(R.string.banana_dialog_title)
		.setMessage(R.string.banana_dialog_message)
		.setPositiveButton(R.string.banana_dialog_yes,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				// Go to the store!
				Intent intent = new Intent(getActivity(),StoreActivity.class);
				startActivity(intent);
				dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.banana_dialog_no,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				dialog.dismiss();
			}
		});

		alertDialogBuilder.create().show();
	}

	/**
	 * Same prompt as displayBananaDialog with the double-guess message, used when x2 is tapped
	 * with fewer than 2 bananas.
	 */
	private void displayDoubleWordBananaDialog() {
		log.d("show banana alert");
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		alertDialogBuilder.setTitle(R.string.banana_dialog_title)
		.setMessage(R.string.banana_dialog_double_message)
		.setPositiveButton(R.string.banana_dialog_yes,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				// Go to the store!
				Intent intent = new Intent(getActivity(),StoreActivity.class);
				startActivity(intent);
				dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.banana_dialog_no,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				dialog.dismiss();
			}
		});

		alertDialogBuilder.create().show();
	}


	/**
	 * Clears the unread badge and icon, for example after the activity has shown the chat; the
	 * next setGameData with unread messages sets them again.
	 */
	public void resetChatButton() {
		chatButton.setImageResource(R.drawable.game_chat_button);
		unreadText.setText("");
		unreadText.setVisibility(View.GONE);
	}

	/**
	 * Shorthand for the host cast; it returns null when the fragment is detached.
	 */
	private GameScreenActivity getGameActivity() {
		return ((GameScreenActivity)getActivity());
	}



}
