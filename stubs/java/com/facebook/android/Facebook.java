// Stands in for the Facebook Android SDK (com.facebook.android): only the members BlingBoard calls.
package com.facebook.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Holds one app's access token. Sign-in is handed to the Facebook app; the Graph API is reached
 * at the address in the system property facebook.graph.url (default the real Graph address).
 */
public class Facebook {

	static final String GRAPH_URL_PROPERTY = "facebook.graph.url";
	static final String DEFAULT_GRAPH_URL = "https://graph.facebook.com/";

	private static final String FACEBOOK_APP_PACKAGE = "com.facebook.katana";
	private static final String FACEBOOK_APP_SIGN_IN = "com.facebook.katana.ProxyAuth";

	private String appId;
	private String accessToken;
	private long accessExpires;

	private int authActivityCode;
	private DialogListener authListener;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/**
	 * Asks the Facebook app to sign the user in for these permissions; the answer comes back to
	 * activity.onActivityResult, which must pass it to authorizeCallback.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		authActivityCode = activityCode;
		authListener = listener;
		Intent intent = new Intent();
		intent.setClassName(FACEBOOK_APP_PACKAGE, FACEBOOK_APP_SIGN_IN);
		intent.putExtra("client_id", appId);
		if (permissions != null && permissions.length > 0) {
			intent.putExtra("scope", TextUtils.join(",", permissions));
		}
		try {
			activity.startActivityForResult(intent, activityCode);
		} catch (ActivityNotFoundException e) {
			listener.onError(new DialogError("Facebook app not found", -1, null));
		}
	}

	/**
	 * Reads the Facebook app's answer: access_token and expires_in (seconds, 0 for never) on
	 * success, "error" on failure; a cancel without data is a cancel.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != authActivityCode || authListener == null) {
			return;
		}
		DialogListener listener = authListener;
		authListener = null;
		if (resultCode == Activity.RESULT_OK && data != null) {
			String error = data.getStringExtra("error");
			if (error == null) {
				error = data.getStringExtra("error_type");
			}
			if (error != null) {
				if (error.equals("access_denied") || error.equals("OAuthAccessDeniedException")) {
					listener.onCancel();
				} else {
					listener.onFacebookError(new FacebookError(error));
				}
				return;
			}
			setAccessToken(data.getStringExtra("access_token"));
			String expiresIn = data.getStringExtra("expires_in");
			if (expiresIn != null) {
				long seconds = Long.parseLong(expiresIn);
				setAccessExpires(seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000);
			}
			if (isSessionValid()) {
				listener.onComplete(data.getExtras());
			} else {
				listener.onFacebookError(new FacebookError("Failed to receive access token."));
			}
		} else if (resultCode == Activity.RESULT_CANCELED && data != null) {
			listener.onError(new DialogError(data.getStringExtra("error"),
					data.getIntExtra("error_code", -1), data.getStringExtra("failing_url")));
		} else {
			listener.onCancel();
		}
	}

	/**
	 * A token that is set and not past its expiry (0 means it never expires).
	 */
	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public String getAppId() {
		return appId;
	}

	static String getGraphUrl() {
		return System.getProperty(GRAPH_URL_PROPERTY, DEFAULT_GRAPH_URL);
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
