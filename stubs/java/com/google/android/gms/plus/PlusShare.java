// Plain stand-in for Google Play services' com.google.android.gms.plus.PlusShare. The share intent is a plain
// ACTION_SEND; the deep link id is read from the EXTRA_DEEP_LINK_ID extra, else from the "deep_link_id" query
// parameter of the intent's data uri (e.g. http://www.game.example/?deep_link_id=partner/5).
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

public class PlusShare {
	public static final String EXTRA_DEEP_LINK_ID = "deep_link_id";
	public static final String EXTRA_CONTENT_URL = "content_url";
	public static final String EXTRA_CALL_TO_ACTION_LABEL = "call_to_action_label";
	public static final String EXTRA_CALL_TO_ACTION_URL = "call_to_action_url";
	public static final String EXTRA_CALL_TO_ACTION_DEEP_LINK_ID = "call_to_action_deep_link_id";
	public static final String EXTRA_RECIPIENT_IDS = "recipient_ids";

	public static Person createPerson(String id, String displayName) {
		return new Person(id, displayName, null, null, null);
	}

	public static String getDeepLinkId(Intent intent) {
		String deepLinkId = intent.getStringExtra(EXTRA_DEEP_LINK_ID);
		if (deepLinkId == null && intent.getData() != null) {
			deepLinkId = intent.getData().getQueryParameter("deep_link_id");
		}
		return deepLinkId;
	}

	public static class Builder {
		private final Intent intent = new Intent(Intent.ACTION_SEND);

		/**
		 * Both arguments are ignored in this stub, so the intent is built without any activity or
		 * client, unlike Play services, whose builder uses them to set up the share.
		 */
		public Builder(Activity activity, PlusClient plusClient) {
		}

		public Builder setType(String type) {
			intent.setType(type);
			return this;
		}

		public Builder setText(CharSequence text) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setStream(Uri stream) {
			intent.putExtra(Intent.EXTRA_STREAM, stream);
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			intent.putExtra(EXTRA_CONTENT_URL, uri.toString());
			return this;
		}

		public Builder setContentDeepLinkId(String deepLinkId) {
			intent.putExtra(EXTRA_DEEP_LINK_ID, deepLinkId);
			return this;
		}

		public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
			intent.putExtra(EXTRA_CALL_TO_ACTION_LABEL, label);
			intent.putExtra(EXTRA_CALL_TO_ACTION_URL, uri.toString());
			intent.putExtra(EXTRA_CALL_TO_ACTION_DEEP_LINK_ID, deepLinkId);
			return this;
		}

		public Builder setRecipients(List<Person> recipients) {
			ArrayList<String> ids = new ArrayList<String>();
			for (Person person : recipients) {
				ids.add(person.getId());
			}
			intent.putStringArrayListExtra(EXTRA_RECIPIENT_IDS, ids);
			return this;
		}

		public Intent getIntent() {
			return intent;
		}
	}
}
