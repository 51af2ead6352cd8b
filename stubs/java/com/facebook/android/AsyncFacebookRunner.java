// Stands in for the Facebook Android SDK (com.facebook.android): only the members BlingBoard calls.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Runs Graph requests and logout on a background thread; results go to a RequestListener.
 */
public class AsyncFacebookRunner {

	private Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(String graphPath, RequestListener listener, Object state) {
		request(graphPath, new Bundle(), listener, state);
	}

	public void request(String graphPath, Bundle parameters, RequestListener listener) {
		request(graphPath, parameters, listener, null);
	}

	/**
	 * GETs the Graph path with the parameters and the access token. The body, error bodies
	 * included, goes to onComplete; I/O failures go to their own callbacks.
	 */
	private void request(final String graphPath, final Bundle parameters, final RequestListener listener,
			final Object state) {
		new Thread() {
			@Override
			public void run() {
				try {
					String response = get(graphPath, parameters);
					listener.onComplete(response, state);
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, state);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, state);
				} catch (IOException e) {
					listener.onIOException(e, state);
				}
			}
		}.start();
	}

	/**
	 * Ends the session: the token is dropped and onComplete gets "true".
	 */
	public void logout(final Context context, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				fb.setAccessToken(null);
				fb.setAccessExpires(0);
				listener.onComplete("true", null);
			}
		}.start();
	}

	private String get(String graphPath, Bundle parameters) throws IOException {
		StringBuilder url = new StringBuilder(Facebook.getGraphUrl());
		url.append(graphPath.startsWith("/") ? graphPath.substring(1) : graphPath);
		Bundle query = new Bundle(parameters);
		query.putString("format", "json");
		if (fb.getAccessToken() != null) {
			query.putString("access_token", fb.getAccessToken());
		}
		char separator = '?';
		for (String key : query.keySet()) {
			Object value = query.get(key);
			if (value instanceof String) {
				url.append(separator).append(encode(key)).append('=').append(encode((String) value));
				separator = '&';
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
		try {
			conn.setRequestMethod("GET");
			InputStream in;
			if (conn.getResponseCode() >= 400) {
				in = conn.getErrorStream();
				if (in == null) {
					throw new IOException("HTTP " + conn.getResponseCode() + " without a body");
				}
			} else {
				in = conn.getInputStream();
			}
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
				return body.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private static String encode(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8");
	}

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}
}
