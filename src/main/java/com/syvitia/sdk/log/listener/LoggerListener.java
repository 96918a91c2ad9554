/*
 * Callback that gets the error outcome of an IGGLogger request, such as adLog.
 */
package com.syvitia.sdk.log.listener;

import com.syvitia.sdk.error.IGGError;

public interface LoggerListener {
	public void onFinished(IGGError error);
}
