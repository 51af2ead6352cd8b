/*
 * Parses each asynchronous Facebook answer as JSON and passes the object, with the caller's state,
 * to the subclass's onComplete(JSONObject, Object). Every failure callback only logs the
 * exception, with no retry.
 */
package com.pelnenix.blingboard.facebook;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.pelnenix.blingboard.utils.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request listener that parses the answer and hands the JSON object to onComplete(JSONObject,
 * Object). Answers that don't parse, Facebook errors and network failures are logged.
 */
public abstract class AsyncRequestListener implements RequestListener {

	/**
	 * Called only after the answer has parsed; it receives the state object passed to the request
	 * unchanged.
	 */
	public abstract void onComplete(JSONObject obj, Object state);

	@Override
	public void onComplete(String response, Object state) {
		try {
			// When parsing fails, the subclass's onComplete is never called and the failure is
			// only logged, so a caller waiting on that call gets nothing.
			JSONObject obj = Util.parseJson(response);
			onComplete(obj, state);
		} catch (JSONException ex) {
			Logger.getInstance().Log(ex, "AsyncRequestListener:onComplete");
		} catch (FacebookError ex) {
			Logger.getInstance().Log(ex, "AsyncRequestListener:onComplete");
		}
	}

	@Override
	public void onIOException(IOException ex, Object state) {
		// The subclass is not told of I/O, file, URL or Facebook failures; each one ends in the
		// log.
		Logger.getInstance().Log(ex, "AsyncRequestListener:onIOException");
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException ex, Object state) {
		Logger.getInstance().Log(ex, "AsyncRequestListener:onFileNotFoundException");
	}

	@Override
	public void onMalformedURLException(MalformedURLException ex, Object state) {
		Logger.getInstance().Log(ex, "AsyncRequestListener:onMalformedURLException");
	}

	@Override
	public void onFacebookError(FacebookError ex, Object state) {
		Logger.getInstance().Log(ex, "AsyncRequestListener:onFacebookError");
	}
}
