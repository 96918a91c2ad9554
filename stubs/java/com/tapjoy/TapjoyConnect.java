// Stand-in for the Tapjoy SDK's TapjoyConnect: connects the app and opens the offer wall page in a browser.
package com.tapjoy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class TapjoyConnect {
	private static final String TAG = "TapjoyConnect";
	private static TapjoyConnect instance;

	private final Context context;
	private final String appId;
	private String userId;

	private TapjoyConnect(Context context, String appId) {
		this.context = context;
		this.appId = appId;
	}

	/**
	 * Unlike the Tapjoy SDK, which connects to Tapjoy's servers, this stub only stores the app id.
	 * It checks that the secret key is present and then ignores it.
	 */
	public static synchronized void requestTapjoyConnect(Context ctx, String appId, String secretKey) {
		if (appId == null || appId.length() == 0 || secretKey == null || secretKey.length() == 0) {
			throw new IllegalArgumentException("Tapjoy app id and secret key are required");
		}
		Context app = ctx.getApplicationContext();
		instance = new TapjoyConnect(app != null ? app : ctx, appId);
		Log.d(TAG, "connected app " + appId);
	}

	/** Null until requestTapjoyConnect has been called. */
	public static synchronized TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void setUserID(String userId) {
		this.userId = userId;
	}

	/** Opens https://offers.tapjoy.example/offers?app_id=..&user_id=.. in a new task. */
	public void showOffers() {
		if (userId == null || userId.length() == 0) {
			Log.e(TAG, "showOffers: setUserID must be called first");
			throw new IllegalStateException("Tapjoy user id is not set");
		}
		Uri uri = new Uri.Builder().scheme("https").authority("offers.tapjoy.example").path("/offers")
				.appendQueryParameter("app_id", appId).appendQueryParameter("user_id", userId).build();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
