// Stand-in for the MyCard payment SDK's MyCardPayment: a payment service that never takes payment.
package com.mycard.paymentsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class MyCardPayment {
	private static final String TAG = "MyCardPayment";
	/** Answer for every payment: not paid. */
	public static final String RETURN_NOT_PAID = "-1";
	/** Answer when the auth code is missing. */
	public static final String RETURN_INVALID_AUTH_CODE = "-2";

	public interface PaymentListener {
		void onPaymentFinished(String returnCode, String message, String authCode);
	}

	private MyCardPayment() {
	}

	/** Answers on the main looper, never paid. */
	public static void pay(Activity act, final String authCode, final PaymentListener l) {
		final boolean noAuth = authCode == null || authCode.trim().length() == 0;
		Log.d(TAG, "pay: auth code " + (noAuth ? "missing" : "given"));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (noAuth) {
					l.onPaymentFinished(RETURN_INVALID_AUTH_CODE, "Invalid auth code: it is empty", authCode);
				} else {
					l.onPaymentFinished(RETURN_NOT_PAID, "Not paid: the stand-in MyCard service takes no payment", authCode);
				}
			}
		});
	}
}
