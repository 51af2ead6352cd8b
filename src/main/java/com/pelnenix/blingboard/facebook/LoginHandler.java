/*
 * Starts the Facebook authorization dialog on the UI thread with offline and stream-read
 * permissions. It first hands the new Facebook object to Session so the helper activity's
 * onActivityResult can pass the result back to it. On success the listener asks the Graph API for
 * "/me" and saves a Session holding the user's id and name. Cancel does nothing, and errors are
 * only logged.
 */
package com.pelnenix.blingboard.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.pelnenix.blingboard.utils.Logger;

import org.json.JSONObject;

public class LoginHandler extends Handler {

	private static String[] PERMISSIONS = {"offline_access", "read_stream"};
	
	@Override
	public void go() {
		JsHandler jsHandler = new JsHandler();
		jsHandler.login();
	}

	private class JsHandler {
		public void login() {
				Activity activity = LoginHandler.this.getActivity();
				activity.runOnUiThread(new Runnable() {
					@Override
						public void run() {
							Facebook fb = new Facebook(FacebookSettings.FACEBOOK_APP_ID);
							
							// Must come before authorize so that wakeupForAuthCallback in
							// FacebookLogInHelperActivity finds this object when the result
							// arrives.
							Session.waitForAuthCallback(fb);
							fb.authorize(getActivity(), PERMISSIONS, 525405, 
									new AppLoginListener(fb));
						}
				});
		}

		private class AppLoginListener implements Facebook.DialogListener {
			private Facebook fb;

			public AppLoginListener(Facebook fb) {
				this.fb = fb;
			}
			
			@Override
			public void onCancel() {}

			@Override
			public void onComplete(Bundle values) {
				// Lookup the user's name.
				new AsyncFacebookRunner(fb).request("/me", new AsyncRequestListener() {
					@Override
					public void onComplete(JSONObject obj, final Object state) {
						// optString returns an empty string when a field is missing, so a Session
						// is saved even if the response lacks the id or name.
						final String uid = obj.optString("id");
						final String name = obj.optString("name");
						Session session = new Session(AppLoginListener.this.fb, uid, name); 
						session.save(getActivity());
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
							}
						});
					}
				}, null);
			}

			@Override
			public void onError(DialogError e) {
				Logger.getInstance().Log("dialog error: " + e.toString());
			}

			@Override
			public void onFacebookError(FacebookError e) {
				Logger.getInstance().Log("facebook error: " + e.toString());
			}
		}
	}
}
