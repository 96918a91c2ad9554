/*
 * Process-wide singleton holding SDK configuration: the Application, the device id, keys, app and
 * game ids, platform, IDC and family. setApplication must come first, because it derives the
 * device register id and the app id from the Application, and IGGAppProfile builds its storage
 * from getApplication. initialize then runs the app-profile setup, which can post the
 * FIRST_START_UP notification.
 */
package com.syvitia.sdk;

import android.app.Application;
import android.util.Log;

import com.syvitia.sdk.account.IGGAccountSession;
import com.syvitia.util.DeviceUtil;
import com.syvitia.util.LocalStorage;

public class IGGSDK {
	private static IGGSDK instance;
	private Application application;
	private String deviceRegisterId;
	private String secretKey;
	private String GCMSenderId;
	private String appId;
	private String gameId;
	private IGGSDKConstant.IGGPlatform platform;
	private IGGSDKConstant.IGGIDC IDC;
	private String paymentKey;
	private IGGSDKConstant.IGGFamily family;

	/**
	 * Tries three sources in order: the "DeviceUID" stored in the account session storage, then
	 * the MAC address, then the IMEI. An IllegalArgumentException from the read leaves the value
	 * as "" so the fallbacks are tried. Only the field is set; nothing is written back to storage.
	 */
	private void detectDeviceRegisterId() {
		LocalStorage localStorage = new LocalStorage(this.application, IGGAccountSession.storageName);
		String deviceUID = "";
		try {
			deviceUID = localStorage.readString("DeviceUID");
		} catch (IllegalArgumentException e) {
		}

		if (deviceUID.equals("")) {
			deviceUID = DeviceUtil.getLocalMacAddress(this.application);
			if (deviceUID == null || deviceUID.equals("")) {
				deviceUID = DeviceUtil.getIMEI(this.application);
			}
		}
		
		// An empty id is only logged; it is still stored as the register id.
		if (deviceUID.equals("")) {
			Log.d("detectDeviceRegisterId", "deviceUID is empty");
		}

		this.setDeviceRegisterId(deviceUID);
	}

	private IGGSDK() {
		// Platform defaults to IGG until setPlatform changes it.
		this.setPlatform(IGGSDKConstant.IGGPlatform.IGG);
	}

	public static IGGSDK sharedInstance() {
		if (instance == null) {
			instance = new IGGSDK();
		}
		
		return instance;
	}

	public String getAppId() {
		return this.appId;
	}
	
	public Application getApplication() {
		return this.application;
	}

	public String getDeviceRegisterId() {
		return this.deviceRegisterId;
	}

	public IGGSDKConstant.IGGFamily getFamily() {
		// Falls back to IGG while no family has been set.
		return family == null ? IGGSDKConstant.IGGFamily.IGG : family;
	}

	public String getGCMSenderId() {
		return this.GCMSenderId;
	}

	public String getGameId() {
		return this.gameId;
	}

	public IGGSDKConstant.IGGIDC getIDC() {
		return this.IDC;
	}

	public String getPaymentKey() {
		return this.paymentKey;
	}

	public IGGSDKConstant.IGGPlatform getPlatform() {
		return this.platform;
	}

	public String getSecretKey() {
		return this.secretKey;
	}

	public void initialize() {
		IGGAppProfile.sharedInstance().initialize();
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * Overwrites appId with the package name, so a setAppId call made earlier is lost; call
	 * setAppId afterwards to override it.
	 */
	public void setApplication(Application application) {
		this.application = application;
		this.detectDeviceRegisterId();
		this.appId = application.getPackageName();
	}

	public void setDeviceRegisterId(String deviceRegisterId) {
		this.deviceRegisterId = deviceRegisterId;
	}
	
	public void setFamily(IGGSDKConstant.IGGFamily family) {
		this.family = family;
	}

	public void setGCMSenderId(String GCMSenderId) {
		this.GCMSenderId = GCMSenderId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public void setIDC(IGGSDKConstant.IGGIDC IDC) {
		this.IDC = IDC;
	}

	public void setPaymentKey(String paymentKey) {
		this.paymentKey = paymentKey;
	}

	public void setPlatform(IGGSDKConstant.IGGPlatform platform) {
		this.platform = platform;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	/**
	 * These names are the keys that IGGAppProfile posts to IGGNotificationCenter; observers
	 * register under the same strings.
	 */
	public class Notification {
		public static final String FIRST_START_UP = "FIRST_START_UP";
		public static final String FIRST_LOGIN = "FIRST_LOGIN";
	}
}
