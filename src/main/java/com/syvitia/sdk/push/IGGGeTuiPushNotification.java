package com.syvitia.sdk.push;

import android.util.Log;

import com.igexin.sdk.PushManager;
import com.syvitia.sdk.IGGSDK;

/**
 * Push through GeTui, for the M176 platform. The client id arrives later at IGGGeTuiIntentService,
 * which registers the device with the IGG id stored here.
 */
public class IGGGeTuiPushNotification implements IIGGPushNotification {
	private static final String TAG = "IGGGeTuiPushNotification";
	private static IGGGeTuiPushNotification instance = null;

	public static IGGGeTuiPushNotification sharedInstance() {
		if (instance == null) {
			instance = new IGGGeTuiPushNotification();
		}
		return instance;
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public IIGGPushNotification initialize(String iggId) {
		Log.i(TAG, "initialize for " + iggId);
		new IGGGeTuiPushStorageService().setIGGId(iggId);
		PushManager.getInstance().initialize(IGGSDK.sharedInstance().getApplication());
		return this;
	}

	@Override
	public void uninitialize() {
		PushManager.getInstance().stopService(IGGSDK.sharedInstance().getApplication());
		new IGGGeTuiPushStorageService().setIGGId("");
	}

	@Override
	public void onDestroy() {
		uninitialize();
	}
}
