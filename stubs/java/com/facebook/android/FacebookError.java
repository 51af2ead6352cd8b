// Stands in for the Facebook Android SDK (com.facebook.android): only the members BlingBoard calls.
package com.facebook.android;

/**
 * An error answered by Facebook: the Graph error's message and its type (e.g. OAuthException).
 */
public class FacebookError extends Exception {

	private static final long serialVersionUID = 1L;

	private String errorType;

	public FacebookError(String message) {
		super(message);
	}

	public FacebookError(String message, String errorType) {
		super(message);
		this.errorType = errorType;
	}

	public String getErrorType() {
		return errorType;
	}

	@Override
	public String toString() {
		return "FacebookError: " + (errorType == null ? "" : errorType + ": ") + getMessage();
	}
}
