/*
 * Posts a paid purchase's signed JSON and signature, together with the user id, to a fixed
 * endpoint, with gameId as a query parameter. The JSON "code" in the reply is reported back
 * through SubmittalFinishedListener.
 */
package com.syvitia.sdk.payment;

import android.util.Log;

import com.google.payment.Purchase;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.service.IGGService;

import java.util.HashMap;

import org.json.JSONObject;

public class IGGPaymentGateway extends IGGService {

	public static final String TAG = "IGGPaymentGateway";
	
	private static final String API = "https://pay.payments.example/android/callback.php";
	
	public void submit(final Purchase purchase, String gameId, 
			final String iggId, final SubmittalFinishedListener listener) {
		
		String signature = purchase.getSignature();
		String signedData = purchase.getOriginalJson();
		String urlString = API + "?gameid=" + gameId;
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("signed_data", signedData);
		params.put("signature", signature);
		// The Integer.valueOf round trip normalises the id, so "007" is sent as "7". A non-numeric
		// id throws NumberFormatException before any request is made.
		params.put("u_id", Integer.valueOf(iggId).toString());
		
		super.postRequest(urlString, params,
				new GeneralRequestListener() {
	
					public void onGeneralRequestFinished(IGGError error, Integer statusCode,
							String response) {
						String resultCode;
						try {
							JSONObject jsonObject = new JSONObject(response);
							resultCode = jsonObject.getString("code");
							Log.i(TAG, "code in result" + resultCode);
							// Codes "0", "1" and "2" count as success, and only "0" is accepted.
							// Any other code, such as "3", reports failure.
							if (resultCode.equals("0") || resultCode.equals("1")
									|| resultCode.equals("2")) {
								boolean isAccepted = resultCode.equals("0");
								listener.onIGGPurchaseSubmittalFinished(true, 
										isAccepted, purchase);
							} else {
								listener.onIGGPurchaseSubmittalFinished(false, false, 
										purchase);
							}
							
						} catch (Exception e) {
							Log.d(TAG, "IOException");
							e.printStackTrace();
						}
					}
			
		});
	}

	public interface SubmittalFinishedListener {
		
		public void onIGGPurchaseSubmittalFinished(boolean success, boolean accepted, 
				Purchase purchase);
	}
}
