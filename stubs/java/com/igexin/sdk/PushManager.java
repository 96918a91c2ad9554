// Stand-in for the GeTui push SDK's PushManager: starts and stops the local push service.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PushManager {
	private static final String TAG = "PushManager";
	private static final PushManager INSTANCE = new PushManager();

	private PushManager() {
	}

	public static PushManager getInstance() {
		return INSTANCE;
	}

	/** Starts PushService, which broadcasts the client id (action 10002). */
	public void initialize(Context ctx) {
		if (ctx.startService(new Intent(ctx, PushService.class)) == null) {
			Log.w(TAG, "PushService could not be started");
		}
	}

	public void stopService(Context ctx) {
		ctx.stopService(new Intent(ctx, PushService.class));
	}
}
