// Stand-in for the Facebook Android SDK's DialogError: a dialog whose page could not be loaded.
package com.facebook.android;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public DialogError(String message, int errorCode, String failingUrl) {
		super(message);
	}
}
