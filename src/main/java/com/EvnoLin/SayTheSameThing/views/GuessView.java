/*
 * Shows a guess as text, with stamps scattered around it in a FrameLayout. Outside the layout
 * editor the inflated text view is child 0, and each stamp is added after it, built either as a
 * StampTextView or as a 32dp ImageView. Each instance shuffles six slots once, so the n-th stamp
 * takes slot mShuffle[(n-1)%6] with that slot's gravity and tilt, and the seventh stamp reuses the
 * first stamp's slot. clearStamps removes everything after the text. Image stamps without a
 * bundled icon need a StampFetcher set beforehand.
 */
package com.EvnoLin.SayTheSameThing.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.Stamp;
import com.EvnoLin.SayTheSameThing.util.StampFetcher;
import com.nineoldandroids.view.animation.AnimatorProxy;

import java.util.Arrays;
import java.util.Collections;

@SuppressLint("NewApi")
public class GuessView extends FrameLayout {
	private TextView mGuessView;
	private Context mContext;
	private StampFetcher mImageWorker;
	private float mDensity;
	/**
	 * Holds the order of the six stamp slots, which each GuessView shuffles for itself.
	 */
	private Integer[] mShuffle = {0, 1, 2, 3, 4, 5};
	// -1 is unset, as for a view made in code, which keeps the layout's gravity and colour.
	private int gravity = -1;
	private int textColor = -1;
	private boolean removeShadow;
	
	public GuessView(Context context) {
		super(context);
		setup(context);
	}
	
	public GuessView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes are read by index 0, 1 and 2 of the GuessView styleable, before setup
		// inflates the text view that uses them.
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.GuessView);
		gravity = arr.getInt(0, -1);
		textColor = arr.getColor(1, -1);
		removeShadow = arr.getBoolean(2, false);
		arr.recycle();
		setup(context);
	}
	
	private void setup(Context context) {
		mContext = context;
		if (!this.isInEditMode()) {
			addGuessTextView();
		}
		mDensity = context.getResources().getDisplayMetrics().density;
		
		// Arrays.asList is backed by mShuffle, so shuffling the list reorders the array itself.
		Collections.shuffle(Arrays.asList(mShuffle));
	}
	
	private void addGuessTextView() {
		View.inflate(mContext, R.layout.guess_view, this);
		mGuessView = (TextView)this.findViewById(R.id.guess);
		// Any gravity value of 0 or more gives right-aligned, vertically centered text; the
		// attribute's value is not otherwise used.
		if (gravity > -1) {
			mGuessView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		}
		if (textColor != -1) {
			mGuessView.setTextColor(textColor);
		}
		if (removeShadow) {
			mGuessView.setShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
		}
	}
	
	public void setText(CharSequence text) {
		// mGuessView exists only outside edit mode.
		mGuessView.setText(text);
	}
	
	public void addStamp(Stamp stamp) {
		Boolean isImage = stamp.isImageStamp;
		View stampView;
		if (stamp.isImageStamp) {
			stampView = addImageStamp(stamp);
		}
		else {
			stampView = addTextStamp(stamp);
		}
		
		// Position the stamp based on how many stamps we have added
		switch(mShuffle[(this.getChildCount()-1) % 6]) {
		case 0:
			layoutStamp(stampView, isImage, Gravity.LEFT, 8, 8, 0, 0, -10);
			break;
		case 1:
			layoutStamp(stampView, isImage, Gravity.CENTER_HORIZONTAL, 8, 8, 0, 0, 0);
			break;
		case 2:
			layoutStamp(stampView, isImage, Gravity.RIGHT, 8, 8, 0, 0, 20);
			break;
		case 3:
			layoutStamp(stampView, isImage, Gravity.BOTTOM | Gravity.LEFT, 8, 8, 0, 0, 15);
			break;
		case 4:
			layoutStamp(stampView, isImage, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 8, 8, 0, 0, 4);
			break;
		case 5:
			layoutStamp(stampView, isImage, Gravity.BOTTOM | Gravity.RIGHT, 8, 8, 0, 0, -15);
			break;
		}
	}
	
	// Add the stamp to our FrameLayout with specific style parameters
	private void layoutStamp(View stampView, boolean isImage, int gravity, int marginLeft, int marginTop,
			int marginRight, int marginBottom, float rotation) {
		
		// The image size and margins are given in dp and multiplied by density; for example, 8dp
		// at density 2 becomes 16px.
		LayoutParams layoutParams;
		if (isImage) {
			layoutParams = new LayoutParams((int)(32*mDensity), (int)(32*mDensity), gravity);
		}
		else {
			layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity);
		}
		layoutParams.leftMargin = (int) (marginLeft * mDensity);
		layoutParams.topMargin = (int) (marginTop * mDensity);
		layoutParams.rightMargin = (int) (marginRight * mDensity);
		layoutParams.bottomMargin = (int) (marginBottom * mDensity);
		stampView.setLayoutParams(layoutParams);
		addView(stampView);
		// On platforms without View rotation, the nineoldandroids proxy applies the tilt instead.
		if (AnimatorProxy.NEEDS_PROXY) {
			AnimatorProxy.wrap(stampView).setRotation(rotation);
		}
		else {
			stampView.setRotation(rotation);
		}
	}
	
	// Building a stamp if it is text-based
	private View addTextStamp(Stamp stamp) {
		StampTextView stampView = new StampTextView(mContext);
    	stampView.setStamp(stamp);
    	return stampView;
	}
	
	// Building an Image
	private View addImageStamp(Stamp stamp) {
    	ImageView stampView = new ImageView(mContext);
    	stampView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    	int iconNumber = stamp.getIconNumber();
    	
    	// Search for a non image-specific icon first
    	if (getResources().getIdentifier("stamp_icon_"+iconNumber, "drawable", mContext.getApplicationInfo().packageName) != 0) {
    		stampView.setImageResource(getResources().getIdentifier("stamp_icon_"+iconNumber, "drawable", mContext.getApplicationInfo().packageName));
    	}
    	else {
    		// If we have not found the generic icon asset fetch the stamp image from its URL
    		String iconUrl = GameConstants.getInstance().stampList.getImageUrl(stamp.getIconNumber());
    		// mImageWorker must already be set through setImageWorker, and the image arrives later
    		// from the URL.
    		mImageWorker.loadImage(iconUrl, stampView);
    	}
    	return stampView;
	}
	
	// Clear all stamps
	public void clearStamps() {
		// Index 0 is the guess text, so it stays, and with no stamps nothing is removed.
		if (this.getChildCount() > 1) {
			this.removeViews(1, this.getChildCount()-1);
		}
	}
	
	public void setImageWorker(StampFetcher mImageStampWorker) {
		mImageWorker = mImageStampWorker;
	}
}
