// Stand-in for the Metaps SDK's Offer: opens the Metaps offer wall page in a browser.
package net.metaps.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public final class Offer {
	private static final String TAG = "MetapsOffer";
	private static String applicationId;
	private static String userId;

	private Offer() {
	}

	public static synchronized void initialize(Activity act, String applicationId, String userId) {
		if (applicationId == null || applicationId.length() == 0 || userId == null || userId.length() == 0) {
			throw new IllegalArgumentException("Metaps application id and user id are required");
		}
		Offer.applicationId = applicationId;
		Offer.userId = userId;
	}

	/** Opens https://offerwall.metaps.example/offerwall?app_id=..&user_id=..&scenario=.. */
	public static synchronized void showOfferWall(Activity act, String scenario) {
		if (applicationId == null) {
			Log.e(TAG, "showOfferWall: initialize must be called first");
			throw new IllegalStateException("Metaps Offer is not initialized");
		}
		Uri uri = new Uri.Builder().scheme("https").authority("offerwall.metaps.example").path("/offerwall")
				.appendQueryParameter("app_id", applicationId).appendQueryParameter("user_id", userId)
				.appendQueryParameter("scenario", scenario == null ? "" : scenario).build();
		act.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
}
