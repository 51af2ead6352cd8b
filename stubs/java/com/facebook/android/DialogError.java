// Stands in for the Facebook Android SDK (com.facebook.android): only the members BlingBoard calls.
package com.facebook.android;

/**
 * A sign-in that could not be shown or that failed before Facebook answered.
 */
public class DialogError extends Exception {

	private static final long serialVersionUID = 1L;

	private int errorCode;
	private String failingUrl;

	public DialogError(String message, int errorCode, String failingUrl) {
		super(message);
		this.errorCode = errorCode;
		this.failingUrl = failingUrl;
	}

	@Override
	public String toString() {
		return "DialogError: " + getMessage() + " (" + errorCode + ", " + failingUrl + ")";
	}
}
