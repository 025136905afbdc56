/*
 * Shows one page of the stamp picker inside the game screen. Each page reads its page number, and
 * optionally a custom flag, from arguments set by the create factories. Regular pages show up to
 * four stamps from the shared stamp list; the custom page shows two stamp slots plus a text field
 * whose entry becomes a new stamp. Each shown stamp gets its cost label, an image or text view
 * made visible, and a click listener. Every choice, preset or typed, goes to the hosting
 * GameScreenActivity through selectStamp, and images load through the host's stamp fetcher.
 */
package com.EvnoLin.SayTheSameThing.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.STSTApplication;
import com.EvnoLin.SayTheSameThing.Stamp;
import com.EvnoLin.SayTheSameThing.StampList;
import com.EvnoLin.SayTheSameThing.activities.GameScreenActivity;
import com.EvnoLin.SayTheSameThing.util.StampFetcher;
import com.EvnoLin.SayTheSameThing.views.StampTextView;

import java.util.Locale;

public class StampFragment extends Fragment {
	private TextView mStampCost1;
	private TextView mStampCost2;
	private TextView mStampCost3;
	private TextView mStampCost4;
	/**
	 * Taken from GameConstants in onCreate, so every page reads the same shared list.
	 */
	private StampList mStampList;

	public static final String ARG_PAGE = "page";
	/**
	 * Zero-based: page N covers stamp indices 4N to 4N+3.
	 */
	private int mPageNumber;

	private StampTextView mStampText1;
	private StampTextView mStampText2;
	private StampTextView mStampText3;

	private StampTextView mStampText4;
	private ImageView mStampImg1;
	private ImageView mStampImg2;
	private ImageView mStampImg3;
	private ImageView mStampImg4;
	private StampFetcher mImageWorker;
	private EditText mCustomStampEdit;

	private View mCustomOkButton;
	/**
	 * Stays false unless the arguments carry a true custom flag. It chooses the layout and so
	 * decides which views exist.
	 */
	private boolean mCustom = false;

	/**
	 * Create a new instance of StampFragment, providing the page number as an
	 * argument.
	 */
	public static StampFragment create(int page) {
		StampFragment f = new StampFragment();
		Bundle args = new Bundle();
		args.putInt(StampFragment.ARG_PAGE, page);
		f.setArguments(args);
		return f;
	}

	/**
	 * Create a new instance of StampFragment, providing the page number and
	 * whether it is the custom stamp page as arguments.
	 */
	public static StampFragment create(int page, boolean custom) {
		StampFragment f = new StampFragment();
		Bundle args = new Bundle();
		args.putInt(StampFragment.ARG_PAGE, page);
		args.putBoolean("custom", custom);
		f.setArguments(args);
		return f;
	}

	/**
	 * When creating, retrieve this instance's number from its arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments, as set by the create factories.
		mPageNumber = getArguments().getInt(ARG_PAGE);
		// The single-argument factory omits the flag, which leaves mCustom false.
		if (getArguments().containsKey("custom")) {
			mCustom = getArguments().getBoolean("custom");
		}
		mStampList = GameConstants.getInstance().stampList;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only the custom page has the edit field, so only that page gets the font.
		if (mCustomStampEdit != null) {
			Typeface typeface = Typeface.createFromAsset(getActivity()
					.getAssets(), "GothamRnd-Bold.otf");
			mCustomStampEdit.setTypeface(typeface);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host must be a GameScreenActivity; its fetcher loads every stamp image on this page
		// that is not a bundled drawable.
		mImageWorker = ((GameScreenActivity) getActivity())
				.getImageStampWorker();
		View rootView;

		if (!mCustom) {
			rootView = inflater.inflate(R.layout.fragment_stamps,
					container, false);
		} else {
			rootView = inflater.inflate(R.layout.fragment_stamps_custom,
					container, false);
		}

		mStampText1 = (StampTextView) rootView.findViewById(R.id.stampText1);
		mStampText2 = (StampTextView) rootView.findViewById(R.id.stampText2);

		mStampCost1 = (TextView) rootView.findViewById(R.id.cost1);
		mStampCost2 = (TextView) rootView.findViewById(R.id.cost2);
		mStampCost3 = (TextView) rootView.findViewById(R.id.cost3);

		mStampImg1 = (ImageView) rootView.findViewById(R.id.stampImage1);
		mStampImg2 = (ImageView) rootView.findViewById(R.id.stampImage2);

		// The regular layout has four slots. The custom layout has two stamp slots and uses the
		// third cost label for the custom stamp price, so the fourth-slot views are looked up only
		// on regular pages.
		if (!mCustom) {
			mStampCost4 = (TextView) rootView.findViewById(R.id.cost4);
			mStampText3 = (StampTextView) rootView.findViewById(R.id.stampText3);
			mStampText4 = (StampTextView) rootView.findViewById(R.id.stampText4);
			mStampImg3 = (ImageView) rootView.findViewById(R.id.stampImage3);
			mStampImg4 = (ImageView) rootView.findViewById(R.id.stampImage4);
		} else {
			mCustomStampEdit = (EditText) rootView
					.findViewById(R.id.customStampEdit);
			mCustomStampEdit.setOnEditorActionListener(sendActionListener);

			mCustomOkButton = (View) rootView.findViewById(R.id.button_ok);
			mCustomOkButton.setOnClickListener(customStampListener);

			mStampCost3.setText(String.valueOf(mStampList.getCustomStampCost()));
		}
		// Runs after every view is looked up, because it writes into them.
		setupViews();

		return rootView;
	}

	/**
	 * LISTENERS AND HELPER FUNCTIONS
	 */

	private void setupViews() {
		// Example: 10 stamps on page 2 give offset 8 and min(4, 2) = 2, so only slots 2 and 1 are
		// filled, with stamps 9 and 8. A count of zero or less matches no case and leaves the page
		// empty.
		int offset = mPageNumber * 4;
		// Cases fall through: fills the slots from the last one on this page down to the first.
		switch (Math.min(4, mStampList.size() - offset)) {
		case 4:
			mStampCost4.setText(String.valueOf(mStampList.get(offset + 3)
					.getBananaCost()));
			// Only the fourth slot tries a bundled drawable first; the other slots always load the
			// image from its icon URL.
			if (mStampList.get(offset + 3).isImageStamp) {
				loadImageForStamp(mStampList.get(offset + 3), mStampImg4);
				mStampImg4.setVisibility(View.VISIBLE);
				setClickListener(mStampImg4, mStampList.get(offset + 3));
			} else {
				mStampText4.setStamp(mStampList.get(offset + 3));
				mStampText4.setVisibility(View.VISIBLE);
				setClickListener(mStampText4, mStampList.get(offset + 3));
			}
		case 3:
			mStampCost3.setText(String.valueOf(mStampList.get(offset + 2)
					.getBananaCost()));
			if (mStampList.get(offset + 2).isImageStamp) {
				mImageWorker.loadImage(mStampList.get(offset + 2).getIconUrl(),
						mStampImg3);
				mStampImg3.setVisibility(View.VISIBLE);
				setClickListener(mStampImg3, mStampList.get(offset + 2));
			} else {
				mStampText3.setStamp(mStampList.get(offset + 2));
				mStampText3.setVisibility(View.VISIBLE);
				setClickListener(mStampText3, mStampList.get(offset + 2));
			}
		case 2:
			mStampCost2.setText(String.valueOf(mStampList.get(offset + 1)
					.getBananaCost()));
			if (mStampList.get(offset + 1).isImageStamp) {
				mImageWorker.loadImage(mStampList.get(offset + 1).getIconUrl(),
						mStampImg2);
				mStampImg2.setVisibility(View.VISIBLE);
				setClickListener(mStampImg2, mStampList.get(offset + 1));
			} else {
				mStampText2.setStamp(mStampList.get(offset + 1));
				mStampText2.setVisibility(View.VISIBLE);
				setClickListener(mStampText2, mStampList.get(offset + 1));
			}
		case 1:
			mStampCost1.setText(String.valueOf(mStampList.get(offset)
					.getBananaCost()));
			if (mStampList.get(offset).isImageStamp) {
				mImageWorker.loadImage(mStampList.get(offset).getIconUrl(),
						mStampImg1);
				mStampImg1.setVisibility(View.VISIBLE);
				setClickListener(mStampImg1, mStampList.get(offset));
			} else {
				mStampText1.setStamp(mStampList.get(offset));
				mStampText1.setVisibility(View.VISIBLE);
				setClickListener(mStampText1, mStampList.get(offset));
			}
		}
	}

	/**
	 * Looks up a drawable named stamp_icon_ plus the icon number in the app package; for icon
	 * number 7 it tries stamp_icon_7. getIdentifier returns 0 when no such drawable exists, and
	 * the image is then fetched from the stamp's icon URL instead.
	 */
	private void loadImageForStamp(Stamp stamp, ImageView imageView) {
		int imgId = stamp.getIconNumber();
		if (getResources()
				.getIdentifier(
						"stamp_icon_" + imgId,
						"drawable",
						STSTApplication.getInstance().getApplicationInfo().packageName) != 0) {
			imageView.setImageResource(getResources().getIdentifier(
					"stamp_icon_" + imgId,
					"drawable",
					STSTApplication.getInstance().getApplicationInfo().packageName));
		} else {
			mImageWorker.loadImage(stamp.getIconUrl(), imageView);
		}
	}

	/**
	 * Each click passes the stamp captured here to the host's selectStamp.
	 */
	private void setClickListener(View view, final Stamp stamp) {
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				((GameScreenActivity) getActivity()).selectStamp(stamp);
			}
		});
	}

	/**
	 * Uses the edit field's window token, so it works only on the custom page, where that field
	 * exists.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mCustomStampEdit.getWindowToken(), 0);
	}

	/**
	 * The keyboard is hidden even when the field is empty. Only non-empty text becomes a stamp: it
	 * is upper-cased with Locale.UK, so the result does not depend on the device locale, and is
	 * passed to the host as a new Stamp with 2 as its second argument.
	 */
	private View.OnClickListener customStampListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideKeyboard();
			if (mCustomStampEdit.getText().length() > 0) {
				String customText = mCustomStampEdit.getText().toString()
						.toUpperCase(Locale.UK);
				((GameScreenActivity) getActivity()).selectStamp(new Stamp(
						customText, 2));

			}
		}
	};

	/**
	 * Lets the keyboard's action submit the custom stamp as the OK button does. Returning true
	 * marks the action as consumed, so the editor's default handling does not run as well.
	 */
	private TextView.OnEditorActionListener sendActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// event is null when the action comes from the soft keyboard's action button, which
			// submits too. Of a key event only the key-down submits, so one key press does not
			// send the stamp twice.
			if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
				customStampListener.onClick(null);
				handled = true;
			}
			return handled;
		}
	};
}
