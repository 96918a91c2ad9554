// Stand-in for the GCM client library's GCMRegistrar: device and manifest checks before using GCM.
package com.google.android.gcm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class GCMRegistrar {
	private GCMRegistrar() {
	}

	/** GCM needs API level 8 (Android 2.2) or later. */
	public static void checkDevice(Context ctx) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
					+ Build.VERSION.SDK_INT + ")");
		}
	}

	/** The app's own package must be installed and named. */
	public static void checkManifest(Context ctx) {
		String packageName = ctx.getPackageName();
		if (packageName == null || packageName.length() == 0) {
			throw new IllegalStateException("Application has no package name");
		}
		try {
			ctx.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get package info for " + packageName, e);
		}
	}
}
