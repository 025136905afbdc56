// Plain stand-in for the Facebook SDK's com.facebook.model.GraphUser.
package com.facebook.model;

import org.json.JSONObject;

/**
 * Each getter gives that JSON field as a string, or null when absent.
 */
public class GraphUser extends GraphObject {
	public GraphUser(JSONObject json) {
		super(json);
	}

	public String getId() {
		return getInnerJSONObject().optString("id", null);
	}

	public String getName() {
		return getInnerJSONObject().optString("name", null);
	}

	public String getFirstName() {
		return getInnerJSONObject().optString("first_name", null);
	}

	public String getLastName() {
		return getInnerJSONObject().optString("last_name", null);
	}
}
