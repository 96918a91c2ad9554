/*
 * Loads the purchasable items for a payment platform and merchant from the product endpoint with
 * the inherited getRequest. The raw response text goes to a PaymentItemsListener without any
 * parsing.
 */
package com.syvitia.sdk.service;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGURLHelper;
import com.syvitia.sdk.error.IGGError;

public class IGGPaymentService extends IGGService {

    protected static String TAG = "IGGPaymentService";

    public interface PaymentItemsListener {
        public void onPaymentItemsLoadFinished(IGGError error, String jsonResult);
    }

    public void loadItems(String platformCode, String paymentMerchantCode, final PaymentItemsListener listener) {

        String loadProductURL = IGGURLHelper.getProductAPI();

        StringBuilder builder = new StringBuilder();
        // The values are appended exactly as given, with no escaping. For example, codes "gp" and
        // "shop" produce ...?m_id=gp&g_id=<game id>&p_name=shop.
        builder.append(loadProductURL)
                .append("?m_id=")
                .append(platformCode)
                .append("&g_id=")
                .append(IGGSDK.sharedInstance().getGameId())
                .append("&p_name=")
                .append(paymentMerchantCode);
        loadProductURL = builder.toString();
        super.getRequest(loadProductURL,  null,new GeneralRequestListener() {
            @Override
            public void onGeneralRequestFinished(IGGError error, Integer statusCode, String result) {
                // On error the listener gets null in place of the result; otherwise it gets the
                // response string with the same error object, which reported no error.
                if (error.isOccurred()) {
                    listener.onPaymentItemsLoadFinished(error, null);
                } else {
                	listener.onPaymentItemsLoadFinished(error, result);
                	
                }
            }
        });
    }
}
