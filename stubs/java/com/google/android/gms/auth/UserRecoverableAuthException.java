// Stand-in for Google Play services' UserRecoverableAuthException: a token failure the user can fix through an Intent.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
	private static final long serialVersionUID = 1L;

	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	/** A copy of the Intent that lets the user fix the problem, or null if there is none. */
	public Intent getIntent() {
		return intent == null ? null : new Intent(intent);
	}
}
