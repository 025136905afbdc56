// Plain stand-in for Google Play services' com.google.android.gms.plus.model.people.Person.
package com.google.android.gms.plus.model.people;

import org.json.JSONObject;

/**
 * A concrete class with public constructors in this stub, unlike Play services, where Person is an
 * interface and its objects come from the library rather than from the app's own constructor
 * calls.
 */
public class Person {

	public static class Name {
		private final String givenName;
		private final String familyName;

		Name(String givenName, String familyName) {
			this.givenName = givenName;
			this.familyName = familyName;
		}

		public String getGivenName() {
			return givenName;
		}

		public String getFamilyName() {
			return familyName;
		}

		@Override
		public String toString() {
			return givenName + " " + familyName;
		}
	}

	public static class Image {
		private final String url;

		Image(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}

	private final String id;
	private final String displayName;
	private final Name name;
	private final Image image;

	public Person(String id, String displayName, String givenName, String familyName, String imageUrl) {
		this.id = id;
		this.displayName = displayName;
		this.name = new Name(givenName, familyName);
		this.image = new Image(imageUrl);
	}

	/** From the account file: {"id", "name", "given_name", "family_name", "image_url"}. */
	public Person(JSONObject json) {
		this(json.optString("id", null), json.optString("name", null), json.optString("given_name", null),
				json.optString("family_name", null), json.optString("image_url", null));
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Name getName() {
		return name;
	}

	public Image getImage() {
		return image;
	}
}
