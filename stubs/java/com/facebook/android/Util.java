// Stands in for the Facebook Android SDK (com.facebook.android): only the members BlingBoard calls.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	/**
	 * Parses a Graph answer. An answer holding an "error" object raises a FacebookError carrying
	 * that error's message and type.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		JSONObject error = json.optJSONObject("error");
		if (error != null) {
			throw new FacebookError(error.optString("message"), error.optString("type"));
		}
		return json;
	}
}
