/*
 * Logs out using the Facebook object from the saved session. Session.restore must not return null
 * here, which performLogout checks before running this handler. Only a successful logout finishes
 * the activity; every error callback is empty.
 */
package com.pelnenix.blingboard.facebook;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class LogoutHandler extends Handler {
	@Override
	public void go() {
		Facebook fb = Session.restore(getActivity()).getFb();
		// The saved session is cleared before the network logout starts, so it is gone even if the
		// asynchronous logout later fails.
		Session.clearSavedSession(getActivity());
		
		AsyncFacebookRunner asyncFb = new AsyncFacebookRunner(fb);
		asyncFb.logout(getActivity(), new AsyncFacebookRunner.RequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				getActivity().finish();
			}

			@Override
			public void onIOException(IOException e, Object state) {
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e,
												Object state) {
			}

			@Override
			public void onMalformedURLException(MalformedURLException e,
												Object state) {
			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {
			}
		});
	}
}
