/*
 * Callback that receives a loaded showcase together with a result code and message.
 */
package com.syvitia.sdk.promotion.listener;

import com.syvitia.sdk.promotion.model.IGGShowcase;

public interface IGGShowcaseLoadingListener {
	public void onShowcaseLoaded(IGGShowcase showcase, String code, String message);
}
