/*
 * Callback that receives the promotion service once its initialization has finished.
 */
package com.syvitia.sdk.promotion.listener;

import com.syvitia.sdk.promotion.IGGPromotionService;

public interface IGGInitializationListener {
	public void onInitializeFinished(IGGPromotionService service);
}
