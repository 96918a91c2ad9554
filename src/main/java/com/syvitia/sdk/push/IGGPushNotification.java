/*
 * Picks the push implementation again on every call: IGGGCMPushNotification's singleton when the
 * SDK platform is IGG, IGGGeTuiPushNotification's otherwise. The instance methods simply forward
 * to whatever getCurrent returns at that moment.
 */
package com.syvitia.sdk.push;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGSDKConstant;

/**
 * 该类用户对消息推送的管理
 * 
 * 
 */
public class IGGPushNotification {

	public static IIGGPushNotification getCurrent() {
		return IGGSDK.sharedInstance().getPlatform() == IGGSDKConstant.IGGPlatform.IGG ? IGGGCMPushNotification.sharedInstance()
				: IGGGeTuiPushNotification.sharedInstance();	}

	public static IIGGPushNotification sharedInstance() {
		return getCurrent();
	}

	public IIGGPushNotification initialize(String iggId){
		return getCurrent().initialize(iggId);
	}
	
	/**
	 * 判断当前设备是否支持Notification消息推送
	 * 
	 * @return boolean
	 */
	public boolean isSupported() {
		return getCurrent().isSupported();
	}

	/**
	 * 注销消息推送。
	 */
	public void uninitialize() {
		getCurrent().uninitialize();
	}

}
