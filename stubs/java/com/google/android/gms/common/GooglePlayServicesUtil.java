// Stand-in for Google Play services' GooglePlayServicesUtil: reports whether Play services can be used.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	/** The stand-in services are always present: SUCCESS for any context. */
	public static int isGooglePlayServicesAvailable(Context ctx) {
		return ctx == null ? ConnectionResult.SERVICE_MISSING : ConnectionResult.SUCCESS;
	}
}
