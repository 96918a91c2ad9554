package com.syvitia.sdk.push;

/**
 * A push channel: GCM for the IGG platform, GeTui for M176.
 */
public interface IIGGPushNotification {
	public boolean isSupported();

	public IIGGPushNotification initialize(String iggId);

	public void uninitialize();

	public void onDestroy();
}
