// Plain stand-in for the Apptentive SDK's com.apptentive.android.sdk.Apptentive (sends nothing).
package com.apptentive.android.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.EditText;

public class Apptentive {

	public static class RatingModule {
		public void logEvent() {
		}

		/** Never prompts for a rating. */
		public void run(Activity activity) {
		}
	}

	public static class FeedbackModule {
		/** A plain dialog with a text field; Send and Cancel both just close it. */
		public void forceShowFeedbackDialog(Activity activity) {
			new AlertDialog.Builder(activity).setTitle("Feedback").setView(new EditText(activity))
					.setPositiveButton("Send", null)
					.setNegativeButton("Cancel", null).show();
		}
	}

	private static final RatingModule ratingModule = new RatingModule();
	private static final FeedbackModule feedbackModule = new FeedbackModule();

	public static RatingModule getRatingModule() {
		return ratingModule;
	}

	public static FeedbackModule getFeedbackModule() {
		return feedbackModule;
	}

	public static void onCreate(Activity activity, Bundle savedInstanceState) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}
}
