/*
 * Shows the end-of-game screen: an overlay with the final word and the last round's guesses, a
 * list of all rounds, and buttons to play again, share, chat or go home. onCreateView binds the
 * views and listeners, then onActivityCreated pulls the image worker and game data from the host
 * and fills the views through setData. The host must be a GameScreenActivity, since every listener
 * and lifecycle method casts to it. Tapping a share button runs SaveGamecardTask, which renders a
 * GameCard to a PNG, registers it with the media store and opens ShareActivity. tempCompLocation
 * and tempCompUri cache that result, so later taps reuse the saved card.
 */
package com.EvnoLin.SayTheSameThing.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.EvnoLin.SayTheSameThing.AudioSingleton;
import com.EvnoLin.SayTheSameThing.FacebookHandler;
import com.EvnoLin.SayTheSameThing.GameData;
import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.activities.GameScreenActivity;
import com.EvnoLin.SayTheSameThing.activities.HomeScreenActivity;
import com.EvnoLin.SayTheSameThing.activities.ShareActivity;
import com.EvnoLin.SayTheSameThing.adapters.GameScreenAdapter;
import com.EvnoLin.SayTheSameThing.data.SocialNetwork;
import com.EvnoLin.SayTheSameThing.tasks.PlayAgainTask;
import com.EvnoLin.SayTheSameThing.util.AnimUtil;
import com.EvnoLin.SayTheSameThing.util.GameCard;
import com.EvnoLin.SayTheSameThing.util.ImageFetcher;
import com.EvnoLin.SayTheSameThing.util.LogUtil;
import com.EvnoLin.SayTheSameThing.views.FriendLabelView;
import com.EvnoLin.SayTheSameThing.views.GothamButton;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GameFinishedFragment extends Fragment {

	private ScrollView winoverlayLayout;
	private ImageButton closeButton;
	private ImageButton homeButton;
	private ImageButton chatButton;

	private GothamButton playAgainButton;
	private GothamButton playAgainButton2;
	/**
	 * Held as a plain View, while the second share control is a GothamButton; both are bound by
	 * network in onCreateView.
	 */
	private View postGameButton;
	private GothamButton postGameButton2;

	private TextView finishedText;
	private TextView leftText;
	private TextView rightText;
	private TextView roundText;
	private TextView unreadText;
	private ImageView userImage;
	private ImageView partnerImage;
	private FriendLabelView partnerLabel;
	private ListView gameList;

	private GameScreenAdapter gameAdapter;
	private GameData mGameData;
	private ImageFetcher mImageWorker;
	public String tempCompLocation;
	public String tempCompUri;

	/**
	 * Set to true once the close button has started dismissing the overlay.
	 */
	protected boolean isHidden;
	protected ProgressDialog progressDialog;
	protected PlayAgainTask playAgainTask;

	private OnClickListener playAgainListener = new OnClickListener() {
		public void onClick(View v) {
			GameScreenActivity activity = (GameScreenActivity) getActivity();
			activity.playAgain();
		}
	};

	private OnClickListener postGameListener = new OnClickListener() {
		public void onClick(View v) {
			// Disables the tapped control so repeated taps do not start several save tasks;
			// onPostExecute enables both share controls again on either outcome.
			v.setEnabled(false);
			progressDialog = ProgressDialog.show(getActivity(), "",
			        "Generating image...", true);
			new SaveGamecardTask().execute();
		}
	};

	private OnClickListener chatButtonListener = new OnClickListener() {
		public void onClick(View v) {
			GameScreenActivity activity = (GameScreenActivity) getActivity();
			activity.loadChatScreen();
		}
	};

	private OnClickListener closeOverlayListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Slides the overlay up by its own full height while fading it out, so it leaves the
			// screen entirely.
			final AnimatorSet slideAnim = new AnimatorSet();
			slideAnim
			        .playTogether(
			                ObjectAnimator
			                        .ofFloat(winoverlayLayout, "translationY",
			                                0, -winoverlayLayout.getHeight()),
			                ObjectAnimator.ofFloat(winoverlayLayout, "alpha", 1f,
			                        0f));
			slideAnim.addListener(new AnimatorListenerAdapter() {
				public void onAnimationEnd(Animator animation) {
					// GONE rather than only transparent, so the hidden overlay stops taking space
					// and touches.
					winoverlayLayout.setVisibility(View.GONE);
				}
			});
			slideAnim.setDuration(500);
			// The close button is hidden first, and the slide starts only from its end callback,
			// so the two animations run one after the other.
			AnimUtil.hideView(closeButton,
			        new AnimatorListenerAdapter() {
				        public void onAnimationEnd(Animator animation) {
					        slideAnim.start();
				        }
			        });
			isHidden = true;
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LogUtil.log("GameFinishedFragment onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so userImage and the other views are already bound when setData
		// uses them.
		GameScreenActivity activity = (GameScreenActivity) getActivity();
		mImageWorker = activity.getImageWorker();
		mImageWorker.loadImage(FacebookHandler.currentUser.getImageUrl(),
		        userImage);
		setData(activity.getGameData());
		AudioSingleton.getInstance().playSoundResource(R.raw.win);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		LogUtil.log("GameFinishedFragment onCreateView()");

		// Inflate the layout for this fragment
		RelativeLayout layout = (RelativeLayout) inflater.inflate(
		        R.layout.game_screen_finished, null);
		winoverlayLayout = (ScrollView) layout
		        .findViewById(R.id.finishedOverlayScrollView);
		closeButton = (ImageButton) layout
		        .findViewById(R.id.finishedCloseButton);
		homeButton = (ImageButton) layout
		        .findViewById(R.id.gameHomeImageButton);
		chatButton = (ImageButton) layout
		        .findViewById(R.id.gameChatImageButton);
		// Keeps only the share button pair for the current user's network and hides the other
		// pair.
		switch (FacebookHandler.currentUser.getSocialNetwork()) {
		case FACEBOOK:
			postGameButton = layout.findViewById(R.id.finishedShareButton);
			postGameButton2 = (GothamButton) layout
			        .findViewById(R.id.finishedFbButton);
			layout.findViewById(R.id.finishedShareButtonGP).setVisibility(
			        View.GONE);
			layout.findViewById(R.id.finishedGpButton).setVisibility(View.GONE);
			break;
		case GOOGLE:
			postGameButton = layout.findViewById(R.id.finishedShareButtonGP);
			postGameButton2 = (GothamButton) layout
			        .findViewById(R.id.finishedGpButton);
			layout.findViewById(R.id.finishedShareButton).setVisibility(
			        View.GONE);
			layout.findViewById(R.id.finishedFbButton).setVisibility(View.GONE);
			break;
		default:
			break;
		}
		playAgainButton = (GothamButton) layout
		        .findViewById(R.id.finishedPlayAgainButton);
		playAgainButton2 = (GothamButton) layout
		        .findViewById(R.id.finishedPlayButton);
		finishedText = (TextView) layout.findViewById(R.id.finishedFinalText);
		leftText = (TextView) layout.findViewById(R.id.finishedCurrentLeftText);
		rightText = (TextView) layout
		        .findViewById(R.id.finishedCurrentRightText);
		roundText = (TextView) layout
		        .findViewById(R.id.finishedCurrentRoundText);
		unreadText = (TextView) layout.findViewById(R.id.finishedUnreadText);
		userImage = (ImageView) layout.findViewById(R.id.gameLeftUserImage);
		partnerImage = (ImageView) layout.findViewById(R.id.gameRightUserImage);
		partnerLabel = (FriendLabelView) layout
		        .findViewById(R.id.rightUserLabel);
		gameList = (ListView) layout.findViewById(R.id.finishedList);

		// padding
		View header = new View(getActivity());
		int height = (int) getResources()
		        .getDimension(R.dimen.list_spacer_height);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
		        ViewGroup.LayoutParams.MATCH_PARENT, height);
		header.setLayoutParams(lp);
		// The spacer pushes the first row down by list_spacer_height. It is added here, before
		// setData sets the adapter. Header dividers are off, so no divider line is drawn under the
		// blank spacer.
		gameList.addHeaderView(header);
		gameList.setHeaderDividersEnabled(false);
		// end of padding

		unreadText.setVisibility(View.GONE);
		// Both play-again buttons share one listener, and both share controls share another, so
		// either control of a pair behaves the same.
		closeButton.setOnClickListener(closeOverlayListener);
		playAgainButton.setOnClickListener(playAgainListener);
		playAgainButton2.setOnClickListener(playAgainListener);
		postGameButton.setOnClickListener(postGameListener);
		postGameButton2.setOnClickListener(postGameListener);
		chatButton.setOnClickListener(chatButtonListener);
		homeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				NavUtils.navigateUpTo(getActivity(), new Intent(getActivity(),
				        HomeScreenActivity.class));
			}
		});
		return layout;
	}

	public void setData(GameData gameData) {
		LogUtil.log("GameFinishedFragment setData");
		// With no data, the host is asked to refresh the game, and the views keep whatever they
		// last showed.
		if (gameData == null) {
			GameScreenActivity s = (GameScreenActivity) getActivity();
			s.updateGame();
		} else {
			mGameData = gameData;

			// Set the chat button to solid color if there are unread messages
			if (gameData.getUnread() != 0) {
				chatButton.setImageResource(R.drawable.game_chat_unread_button);
				unreadText.setText(String.valueOf(gameData.getUnread()));
				unreadText.setVisibility(View.VISIBLE);
			} else {
				chatButton.setImageResource(R.drawable.game_chat_button);
				unreadText.setText("");
				unreadText.setVisibility(View.GONE);
			}

			// Such partners get a built-in avatar chosen by the parity of their game server id: id
			// 4 gives shared_avatar0 and id 7 gives shared_avatar1. Other partners without an
			// image URL keep the image already shown.
			if (gameData.getPartner().getSocialNetwork() == SocialNetwork.GAMECENTER) {
				partnerImage
				        .setImageResource(gameData.getPartner()
				                .getGameServerId() % 2 == 0 ? R.drawable.shared_avatar0
				                : R.drawable.shared_avatar1);
			} else if (gameData.getPartner().getImageUrl() != null) {
				mImageWorker.loadImage(gameData.getPartner().getImageUrl(),
				        partnerImage);
			}
			// Locale.US keeps the upper-casing the same on every device locale.
			partnerLabel.setText(gameData.getPartner().getName()
			        .toUpperCase(Locale.US));

			// Set game screen
			gameAdapter = new GameScreenAdapter(getActivity(),
			        gameData.getRounds(), 2);
			gameList.setAdapter(gameAdapter);
			// Round index 0 supplies the large final text, and index 1 supplies the left, right
			// and round-number texts.
			finishedText.setText(gameData.getRounds().get(0)
			        .getUserGuess().toUpperCase(Locale.US));
			try {
				leftText.setText(gameData.getRounds().get(1)
				        .getUserGuess().toUpperCase(Locale.US));
				rightText.setText(gameData.getRounds().get(1)
				        .getPartnerGuess().toUpperCase(Locale.US));
				roundText.setText(String.valueOf(gameData
				        .getRounds().get(1).getRound()));
			} catch (IndexOutOfBoundsException e) {
				roundText.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Renders the fragment without its overlay and controls, for use as an image. The view is
	 * measured and laid out at exactly its current size before drawing. Afterwards only the bottom
	 * bar, chat and home buttons are made visible again and the unread count gets back its
	 * visibility; the overlay and close button stay GONE.
	 */
	public Bitmap drawViewToBitmap() {
		View view = getView();
		// Read before hiding, so the badge is restored to exactly its earlier state rather than
		// forced visible.
		int unreadVisibility = view.findViewById(R.id.finishedUnreadText).getVisibility();
		winoverlayLayout.setVisibility(View.GONE);
		view.findViewById(R.id.finishedBottomBarLayout).setVisibility(
		        View.GONE);
		view.findViewById(R.id.finishedUnreadText).setVisibility(View.GONE);
		view.findViewById(R.id.gameChatImageButton).setVisibility(View.GONE);
		view.findViewById(R.id.gameHomeImageButton).setVisibility(View.GONE);
		view.findViewById(R.id.finishedCloseButton).setVisibility(View.GONE);
		int width = view.getWidth();
		int height = view.getHeight();
		// The bitmap matches the view's current size, so the view must already be laid out; a zero
		// width or height makes createBitmap throw. At ARGB_8888 a 720 by 1280 view needs 720 ×
		// 1280 × 4 = 3,686,400 bytes.
		Bitmap tempBitmap = Bitmap.createBitmap(view.getWidth(),
		        view.getHeight(), Config.ARGB_8888);
		tempBitmap.eraseColor(Color.TRANSPARENT);
		Canvas tempCanvas = new Canvas(tempBitmap);
		int measuredWidth = View.MeasureSpec.makeMeasureSpec(width,
		        View.MeasureSpec.EXACTLY);
		int measuredHeight = View.MeasureSpec.makeMeasureSpec(height,
		        View.MeasureSpec.EXACTLY);
		// Measuring and laying out again makes the GONE changes above take effect before drawing;
		// without it the canvas would receive the old layout.
		view.measure(measuredWidth, measuredHeight);
		view.layout(0, 0, width, height);
		view.draw(tempCanvas);
		view.findViewById(R.id.finishedBottomBarLayout).setVisibility(
		        View.VISIBLE);
		view.findViewById(R.id.finishedUnreadText).setVisibility(unreadVisibility);
		view.findViewById(R.id.gameChatImageButton).setVisibility(View.VISIBLE);
		view.findViewById(R.id.gameHomeImageButton).setVisibility(View.VISIBLE);
		return tempBitmap;
	}

	public class SaveGamecardTask extends
	        AsyncTask<Void, Void, String[]> {
		protected String[] doInBackground(Void... args) {
			// A card saved by an earlier tap is reused, and no new file is written.
			if (tempCompLocation != null)
				return new String[] { tempCompLocation, tempCompUri };
			// Builds the card from the current game data and the two avatar images as they are now
			// displayed.
			GameCard card = new GameCard(getActivity(), mGameData,
			        userImage.getDrawable(), partnerImage.getDrawable());
			Bitmap bitmap = card.getBitmap();
			if (Environment.getExternalStorageState()
			        .equals(Environment.MEDIA_MOUNTED)) {
				// Produces names of the form STST_ followed by eight date digits, an underscore
				// and six time digits, with hh being the 12-hour clock.
				SimpleDateFormat formatter = new SimpleDateFormat(
				        "yyyyMMdd_hhmmss");
				Date now = new Date();
				String name = String.format("STST_%s.png",
				        formatter.format(now));

				File dcim = Environment
				        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				File PICDIR = new File(dcim.getAbsolutePath(),
				        "Say The Same Thing");
				// Creates the DCIM subfolder on first use; later calls find it already there.
				PICDIR.mkdirs();
				File f = new File(PICDIR, name);
				try {
					FileOutputStream fOut = new FileOutputStream(f);
					bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
					fOut.close();
					// The bitmap is no longer needed once written, so its pixel memory is freed
					// here.
					bitmap.recycle();
					// Asks the media scanner to index the new file so gallery apps can see it.
					MediaScannerConnection.scanFile(getActivity(),
					        new String[] { f.toString() }, null, null);
					LogUtil.log("SaveGamecardTask temp comp saved to "
					        + f.getPath());
					// Also inserts the image into MediaStore; the returned content URI string is
					// passed on to ShareActivity with the file path.
					tempCompUri = MediaStore.Images.Media.insertImage(
					        getActivity().getContentResolver(),
					        f.getAbsolutePath(), null, null);
					// Kept only once the card is written, so a failed write is retried on the
					// next tap.
					tempCompLocation = f.getPath();
					return new String[] { tempCompLocation, tempCompUri };
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// An I/O failure returns null, like unmounted storage below, and onPostExecute
				// then shows the error toast.
				return null;
			} else {
				LogUtil.logE("SaveGamecardTask NO SD CARD!");
			}
			return null;
		}

		/**
		 * Runs on the main thread after doInBackground. It closes the dialog opened in
		 * postGameListener and, on success, passes the path and URI to ShareActivity as the
		 * "imagepath" and "imageuri" extras.
		 */
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (result != null) {
				postGameButton.setEnabled(true);
				postGameButton2.setEnabled(true);
				Intent intent = new Intent(getActivity(), ShareActivity.class);
				intent.putExtra("imagepath", result[0]);
				intent.putExtra("imageuri", result[1]);
				getActivity().startActivity(intent);
			} else {
				postGameButton.setEnabled(true);
				postGameButton2.setEnabled(true);
				Toast toast = Toast.makeText(getActivity(),
				        R.string.gamecard_error, Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}
}
