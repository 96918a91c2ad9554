// Stand-in for the Facebook Android SDK's FacebookError: an error reported by the Graph API or a dialog.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
