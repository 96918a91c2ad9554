/*
 * A guest identity backed by the SDK's device register id: getIdentifier throws when that id is
 * null, getReadableIdentifier turns the failure into an empty string, and setIdentifier only logs
 * a warning.
 */
package com.syvitia.sdk.account;

import android.util.Log;

import com.syvitia.sdk.IGGSDK;

public class IGGDeviceGuest extends IGGGuest {
	public final static String TAG = "IGGDeviceGuest";
	
	public String getReadableIdentifier() {
		String regId = "";
		try {
			regId = getIdentifier();
		} catch (Exception e) {
		}
		
		return regId;
	}
	
	public String getIdentifier() throws Exception {
		String regId = IGGSDK.sharedInstance().getDeviceRegisterId();
		if (regId == null) {
			throw new Exception("IGGSDK.sharedInstance().getDeviceRegisterId() return NULL");
		}
		return regId;
	}

	public void setIdentifier(String identifier) throws Exception {
		Log.w(TAG, "setIdentifier is not supported in IGGDeviceGuest");
	}
}
