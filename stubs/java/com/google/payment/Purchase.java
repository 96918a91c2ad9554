// Stand-in for the Play billing sample helper's Purchase: one purchase parsed from the store's signed JSON.
package com.google.payment;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String orderId;
	private final String sku;
	private final String token;
	private final String originalJson;
	private final String signature;

	/**
	 * The stub ignores itemType, which the sample's Purchase keeps along with the purchase time,
	 * state and developer payload.
	 */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		this.orderId = o.optString("orderId");
		this.sku = o.getString("productId");
		this.token = o.optString("purchaseToken", o.optString("token"));
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "Purchase(sku " + sku + ", order " + orderId + ")";
	}
}
