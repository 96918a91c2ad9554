/*
 * Fetches one promotional showcase from a remote promotion API and reports close or
 * permanent-dismiss actions for it. initialize has to come first. It stores the context, reads the
 * Android ID synchronously, then looks up the advertising ID on a worker thread and calls the
 * listener back through a handler. Every request URL is built by APIforAction from the game and
 * user IDs given to the constructor plus those device identifiers, so a request sent before the
 * callback carries whatever adId holds at that moment. Results reach callers as a string code, "0"
 * on success, plus a message.
 */
package com.syvitia.sdk.promotion;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.promotion.listener.IGGInitializationListener;
import com.syvitia.sdk.promotion.listener.IGGShowcaseLoadingListener;
import com.syvitia.sdk.promotion.listener.IGGShowcaseOperationListener;
import com.syvitia.sdk.promotion.model.IGGPromotionReward;
import com.syvitia.sdk.promotion.model.IGGShowcase;
import com.syvitia.sdk.service.IGGService;
import com.syvitia.util.DeviceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class IGGPromotionService {

	private static final String TAG = "IGGPromotionService";
	
	private String gameId;
	/**
	 * Set only by initialize's handler. It stays null until the lookup finishes, and also stays
	 * null if the lookup fails.
	 */
	private String adId;
	private String androidId;
	private String IGGId;
	/**
	 * Used by APIforAction for the MAC and IMEI lookups, so it is null until initialize runs.
	 */
	private Context context;
	
	public IGGPromotionService(String gameId, String IggId) {
		this.gameId = gameId;
		this.IGGId = IggId;
	}

	
	/**************************************************
	 * Helper methods
	 **************************************************/
	
	private String APIforAction(String action) {
		// Parameters are added in a fixed order. MAC and IMEI are read fresh through DeviceUtil on
		// each call, while androidId and adId come from the fields filled by initialize.
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		queryParams.add(new BasicNameValuePair("gid", gameId));
		queryParams.add(new BasicNameValuePair("uid", IGGId));
		queryParams.add(new BasicNameValuePair("aid", androidId));
		queryParams.add(new BasicNameValuePair("adid", adId));
		queryParams.add(new BasicNameValuePair("mac", DeviceUtil.getLocalMacAddress(context)));
		queryParams.add(new BasicNameValuePair("imei", DeviceUtil.getIMEI(context)));
		queryParams.add(new BasicNameValuePair("action", action));
		queryParams.add(new BasicNameValuePair("platform", "android"));
		
		// Family FP selects the alternate host; every other family uses the default one.
		String host = (IGGSDK.sharedInstance().getFamily() == IGGSDKConstant.IGGFamily.FP) ? "https://promotion-alt.example" : "https://promotion.example";
		
		// The result has the form
		// host/app-install/client-api.php?gid=...&action=...&platform=android, with values
		// URL-encoded as UTF-8. For example, action "close" puts action=close just before
		// platform=android.
		return String.format("%s?%s", (host + "/app-install/client-api.php"), URLEncodedUtils.format(queryParams, "UTF-8"));
	}

	/**************************************************
	 * Public methods
	 **************************************************/
	
	public void initialize(final Context context, final IGGInitializationListener listener) {
		this.context = context;
		
		// get android id first
		try {
			// Read on the calling thread. Any exception falls back to an empty string, so the aid
			// parameter is still sent.
			this.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			this.androidId = "";
			Log.w(TAG, "Failed to get androidId");
			e.printStackTrace();
		}
			
		// get adId
		final Handler handler = new InitilizationHandler() {
			public void handleMessage(android.os.Message msg) {
				// what 0 carries the ID. what 1 means the lookup failed and leaves adId unchanged,
				// but the listener is called in both cases.
				if (msg.what == 0)
					adId = (String)msg.obj;
				
				listener.onInitializeFinished(IGGPromotionService.this);
			}
		};
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				Exception ex = null;
				
				try {
					// getAdvertisingIdInfo blocks on I/O, which is why this runs on its own thread
					// rather than the caller's.
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
					String id = adInfo.getId();
					
					Message message = new Message();
					message.what = 0;
					message.obj = id;
					handler.sendMessage(message);
				} catch (IllegalStateException | GooglePlayServicesRepairableException | IOException | GooglePlayServicesNotAvailableException e) {
					ex = e;
				}
				
				// On any of the four caught exception types, message 1 is still sent so the
				// listener fires without an ad ID.
				if (ex != null) {
					handler.sendEmptyMessage(1);
					Log.w(TAG, "failed to get adId");
					ex.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Sends a GET for action fetch-promotion and maps the outcome for the listener. A transport
	 * failure gives B001, unparseable or incomplete JSON gives B000, a non-zero server error gives
	 * a mapped code, and success gives a filled IGGShowcase with code "0".
	 */
	public void loadShowcase(final IGGShowcaseLoadingListener listener) {
		IGGService.GeneralRequestListener requestListener = new IGGService.GeneralRequestListener() {
			
			@Override
			public void onGeneralRequestFinished(IGGError error, Integer responseCode, String responseText) {
				if (error.isOccurred()) {
					listener.onShowcaseLoaded(null, "B001", error.getOriginal().getMessage());
				} else {
					try {
						JSONObject resultObject = new JSONObject(responseText);
						// A missing error key also throws JSONException and lands in the B000
						// branch.
						int errorCode = resultObject.getInt("error");
						
						if (errorCode != 0) {
							String internalErrorCode;
							// Only 30001 is translated, to B101. Any other code is passed through
							// as its decimal string; for example, 40002 becomes "40002".
							switch (errorCode) {
								case 30001:
									internalErrorCode = "B101";
									break;
									
								default:
									internalErrorCode = String.valueOf(errorCode);
							}
							
							Log.w(TAG, responseText);
							
							listener.onShowcaseLoaded(null, internalErrorCode, resultObject.getString("msg"));
						} else {
							// Every key below is required, because getInt and getString throw when
							// one is missing. A single absent field turns the whole response into
							// a B000 failure with no showcase.
							JSONObject showcaseJson = resultObject.getJSONObject("result");
							
							IGGPromotionReward reward = new IGGPromotionReward();
							reward.setPointsAwarded(showcaseJson.getInt("points"));
							reward.setRewardName(showcaseJson.getString("point_name"));

							IGGShowcase showcase = new IGGShowcase();
							showcase.setId(showcaseJson.getInt("id"));
							showcase.setTitle(showcaseJson.getString("title"));
							showcase.setContent(showcaseJson.getString("content"));
							showcase.setBannerImageURL(showcaseJson.getString("img"));
							showcase.setReward(reward);
							showcase.setTargetApp(showcaseJson.getString("target_app_sign"));
							showcase.setTargetURL(showcaseJson.getString("click_url"));
							
							listener.onShowcaseLoaded(showcase, "0", "");
						}
					} catch (JSONException e) {
						// Thrown when JSON response cannot be parsed
						e.printStackTrace();
						
						listener.onShowcaseLoaded(null, "B000", e.getMessage());
					}
				}
			}
		};
		
		(new IGGService()).getRequest(APIforAction("fetch-promotion"), null, requestListener);
	}
	
	/**
	 * Reports a one-time close of the given showcase by sending its id as a request parameter with
	 * action close. Unlike loadShowcase, the listener may be null here. Every non-zero server
	 * error collapses to B002 instead of being mapped per code.
	 */
	public void onDismiss(IGGShowcase showcase, final IGGShowcaseOperationListener listener) {
		HashMap<String, String> request = new HashMap<String, String>();
		request.put("id", String.valueOf(showcase.getId()));
		
		IGGService.GeneralRequestListener requestListener = new IGGService.GeneralRequestListener() {
			
			@Override
			public void onGeneralRequestFinished(IGGError error, Integer responseCode, String responseText) {
				if (error.isOccurred()) {
					if (listener != null)
						listener.onFinished("B001", error.getOriginal().getMessage());
				} else {
					try {
						JSONObject data = new JSONObject(responseText);
						int errorCode = data.getInt("error");
						
						if (errorCode != 0) {
							if (listener != null)
								listener.onFinished("B002", data.getString("msg"));
						} else {
							if (listener != null)
								listener.onFinished("0", "");
						}
					} catch (JSONException e) {
						// Thrown when JSON response cannot be parsed
						e.printStackTrace();
						
						if (listener != null)
							listener.onFinished("B000", e.getMessage());
					}
				}
			}
		};
		(new IGGService()).getRequest(APIforAction("close"), request, requestListener);
	}
	
	/**
	 * Same request, response handling and result codes as onDismiss; only the action sent differs,
	 * ignore instead of close.
	 */
	public void onDismissForever(IGGShowcase showcase, final IGGShowcaseOperationListener listener) {
		HashMap<String, String> request = new HashMap<String, String>();
		request.put("id", String.valueOf(showcase.getId()));
		
		IGGService.GeneralRequestListener requestListener = new IGGService.GeneralRequestListener() {
			
			@Override
			public void onGeneralRequestFinished(IGGError error, Integer responseCode, String responseText) {
				if (error.isOccurred()) {
					if (listener != null)
						listener.onFinished("B001", error.getOriginal().getMessage());
				} else {
					try {
						JSONObject data = new JSONObject(responseText);
						int errorCode = data.getInt("error");
						
						if (errorCode != 0) {
							if (listener != null)
								listener.onFinished("B002", data.getString("msg"));
						} else {
							if (listener != null)
								listener.onFinished("0", "");
						}
					} catch (JSONException e) {
						// Thrown when JSON response cannot be parsed
						e.printStackTrace();
						
						if (listener != null)
							listener.onFinished("B000", e.getMessage());
					}
				}
			}
		};
		(new IGGService()).getRequest(APIforAction("ignore"), request, requestListener);
	}
	
	
	/**************************************************
	 * Static classes
	 **************************************************/
	
	private static class InitilizationHandler extends Handler {
	}
}
