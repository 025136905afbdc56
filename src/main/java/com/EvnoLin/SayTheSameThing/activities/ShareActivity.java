/*
 * Shows a preview of a game image and lets the user post it, with a comment, to the network the
 * current user signed in with. Facebook posting goes through FacebookHandler; Google+ sharing goes
 * through a PlusShare intent. The launching intent supplies an image file path, used for the
 * preview and the Facebook post, and a URI that is streamed to Google+. Each post shows the
 * progressDialog field, and the Facebook listener or onActivityResult dismisses it. A successful
 * post shows an alert whose OK closes the screen.
 */
package com.EvnoLin.SayTheSameThing.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvnoLin.SayTheSameThing.FacebookHandler;
import com.EvnoLin.SayTheSameThing.GPlusHandler;
import com.EvnoLin.SayTheSameThing.R;
import com.google.android.gms.plus.PlusShare;

public class ShareActivity extends STSTActivity {
	private ImageView mPreviewImageView;
	private String mImagePath;
	private String mImageUri;
	protected ProgressDialog progressDialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_share);

		fixBgImage();

		// grab the image path from the intent
		mImagePath = getIntent().getStringExtra("imagepath");
		// The URI form is what the Google+ share streams; the file path serves the preview and
		// Facebook.
		mImageUri = getIntent().getStringExtra("imageuri");
		mPreviewImageView = (ImageView) findViewById(R.id.preview);
		// Decoding runs off the main thread, and the task sets the bitmap when it finishes.
		new LoadPreviewImageTask().execute();

		Button postButton = null;
		// Only the button for the user's network is wired up and made visible.
		switch (FacebookHandler.currentUser.getSocialNetwork()) {
		case FACEBOOK:
			postButton = (Button) findViewById(R.id.postButtonFB);
			postButton.setOnClickListener(postToFacebookListener);
			break;
		case GOOGLE:
			postButton = (Button) findViewById(R.id.postButtonGPLUS);
			postButton.setOnClickListener(postToGooglePlusListener);
			// The Google+ button is enabled only if the PlusClient is connected when the screen is
			// created.
			postButton.setEnabled(GPlusHandler.getInstance().getPlusClient()
					.isConnected());
			break;
		}
		postButton.setVisibility(View.VISIBLE);
		
		ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(backButtonListener);
		
		TextView addCommentText = (TextView) findViewById(R.id.shareText);
		Typeface typeface = Typeface.createFromAsset(getAssets(),
				"GothamRnd-Bold.otf");
		addCommentText.setTypeface(typeface);
	}

	/**
	 * Google+ sharing is the only call to startActivityForResult, so requestCode is not checked. A
	 * result other than RESULT_OK just removes the dialog and leaves the screen open.
	 */
	protected void onActivityResult(int requestCode, int responseCode,
			Intent data) {
		super.onActivityResult(requestCode, responseCode, data);
		progressDialog.dismiss();
		if (responseCode == RESULT_OK) {
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
			dlgAlert.setMessage("Game has been posted to Google+!");
			dlgAlert.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
							finish();
						}
					});
			dlgAlert.create().show();
		}

	}

	private View.OnClickListener postToFacebookListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			progressDialog = ProgressDialog.show(ShareActivity.this, "",
					"Posting to Facebook", true);

			EditText shareText = (EditText) findViewById(R.id.shareText);
			// The listener is registered before posting so that the outcome callbacks reach this
			// activity.
			FacebookHandler
					.setOnFacebookPostListener(facebookPostListener);
			FacebookHandler.postGameToFacebook(mImagePath,
					shareText.getText().toString());
		}
	};

	private View.OnClickListener postToGooglePlusListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			progressDialog = ProgressDialog.show(ShareActivity.this, "",
					"Posting to Google+", true);

			EditText shareText = (EditText) findViewById(R.id.shareText);

			// Get a Google+ PlusShare builder object from the Activity.
			// See PlusShare.Builder for documentation.
			Intent shareIntent = new PlusShare.Builder(ShareActivity.this, GPlusHandler.getInstance().getPlusClient())
					.setType("image/png")
					.setText(shareText.getText().toString())
					// set image
					.setStream(Uri.parse(mImageUri))
					// set URL to follow
					.setContentUrl(Uri.parse("http://game.example"))
					.getIntent();
			// Request code 0; the outcome returns in onActivityResult.
			startActivityForResult(shareIntent, 0);
		}

	};

	/**
	 * Both outcomes dismiss the progress dialog and show an alert whose OK finishes the activity.
	 */
	private FacebookHandler.OnFacebookPostListener facebookPostListener = new FacebookHandler.OnFacebookPostListener() {

		@Override
		public void onPostSuccess() {
			progressDialog.dismiss();

			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ShareActivity.this);
			dlgAlert.setMessage("Game has been posted to Facebook!");
			dlgAlert.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
							finish();
						}
					});
			dlgAlert.create().show();
		}

		@Override
		public void onPostError() {
			progressDialog.dismiss();

			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ShareActivity.this);
			dlgAlert.setMessage("There was an error posting to Facebook!");
			dlgAlert.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
							finish();
						}
					});
			dlgAlert.create().show();
		}
	};
	
	private View.OnClickListener backButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Decodes the image in two passes: first the bounds to pick a sample size, then the scaled
	 * pixels. On OutOfMemoryError it retries once with coarser sampling.
	 */
	public class LoadPreviewImageTask extends AsyncTask<Void, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(Void... params) {
			// Get the dimensions of the bitmap
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			// With inJustDecodeBounds set, the decoder fills outWidth without allocating pixels.
			bmOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mImagePath, bmOptions);
			int photoW = bmOptions.outWidth;

			// Determine how much to scale down the image
			int targetW = mPreviewImageView.getWidth();
			// The view's width is zero before layout, so the screen width is used as the target
			// instead.
			if (targetW == 0) {
				targetW = getResources().getDisplayMetrics().widthPixels;
			}
			// For example, a 2000 px wide photo and a 720 px target give ceil(2.78) = 3.
			int scaleFactor = (int) Math.ceil((double) photoW / targetW);
			// Decode the image file into a Bitmap sized to fill the view
			bmOptions.inSampleSize = scaleFactor;
			bmOptions.inJustDecodeBounds = false;
			try {
				return BitmapFactory.decodeFile(mImagePath, bmOptions);
			} catch (OutOfMemoryError e) {
				// The retry samples more coarsely: a first factor of 3 becomes 4, and a factor of
				// 4 or more becomes 8.
				if (scaleFactor < 4) {
					bmOptions.inSampleSize = 4;
				} else {
					bmOptions.inSampleSize = 8;
				}
				return BitmapFactory.decodeFile(mImagePath, bmOptions);
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Runs on the UI thread, so the view can be updated directly.
			mPreviewImageView.setImageBitmap(result);
		}

	}

	/**
	 * Builds a matrix that stretches the background drawable to the screen width while keeping its
	 * intrinsic height. FILL scales each axis independently, so a 480x200 drawable on a 1080 px
	 * screen is scaled 2.25 horizontally and 1 vertically.
	 */
	private void fixBgImage() {
		ImageView inviteImage = (ImageView) findViewById(R.id.friendsMessageBackgroundImage);
		Drawable drawable = inviteImage.getDrawable();
		Matrix imageMatrix = new Matrix();
		RectF drawableRect = new RectF(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		RectF viewRect = new RectF(0, 0, getResources().getDisplayMetrics().widthPixels,
				drawable.getIntrinsicHeight());
		imageMatrix.setRectToRect(drawableRect, viewRect,
				Matrix.ScaleToFit.FILL);
		inviteImage.setImageMatrix(imageMatrix);
	}
}
