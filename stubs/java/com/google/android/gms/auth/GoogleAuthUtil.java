// Stand-in for Google Play services' GoogleAuthUtil: issues OAuth2 tokens for Google accounts on the device.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

public final class GoogleAuthUtil {
	private static final String TAG = "GoogleAuthUtil";
	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	/** Tokens issued and not yet invalidated in this process. */
	private static final Set<String> ISSUED_TOKENS = new HashSet<String>();

	private GoogleAuthUtil() {
	}

	/**
	 * Returns "ya29." + base64url (no padding) of the account name, when an account of that name
	 * and type "com.google" is on the device.
	 */
	public static String getToken(Context ctx, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		if (accountName == null || accountName.length() == 0) {
			throw new IllegalArgumentException("Account name must not be empty");
		}
		if (scope == null || scope.length() == 0) {
			throw new IllegalArgumentException("Scope must not be empty");
		}
		Account[] accounts = AccountManager.get(ctx).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
		boolean found = false;
		for (Account account : accounts) {
			if (accountName.equals(account.name)) {
				found = true;
				break;
			}
		}
		if (!found) {
			Log.w(TAG, "No Google account named " + accountName + " on this device");
			throw new GoogleAuthException("BadUsername");
		}
		String token = "ya29." + Base64.getUrlEncoder().withoutPadding()
				.encodeToString(accountName.getBytes(StandardCharsets.UTF_8));
		synchronized (ISSUED_TOKENS) {
			ISSUED_TOKENS.add(token);
		}
		return token;
	}

	/** Drops the token from the issued set; unknown tokens are ignored. */
	public static void invalidateToken(Context ctx, String token) {
		synchronized (ISSUED_TOKENS) {
			if (!ISSUED_TOKENS.remove(token)) {
				Log.d(TAG, "invalidateToken: token was not issued or already invalidated");
			}
		}
	}
}
