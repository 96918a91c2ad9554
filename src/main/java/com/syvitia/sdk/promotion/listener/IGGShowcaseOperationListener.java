/*
 * Callback that reports the result of a showcase operation as a code and a message.
 */
package com.syvitia.sdk.promotion.listener;

public interface IGGShowcaseOperationListener {
	public void onFinished(String code, String message);
}
