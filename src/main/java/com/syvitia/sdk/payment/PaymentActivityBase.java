/*
 * Base activity that routes purchase-flow results to the payment manager's IabHelper.
 */
package com.syvitia.sdk.payment;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class PaymentActivityBase extends Activity {

    protected IGGPayment paymentManager;

    /**
     * paymentManager must be set before any result arrives. handleActivityResult returns false for
     * results it does not own, and those fall through to Activity.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (paymentManager.isAvailable()) {
            if (!paymentManager.getIABHelper().handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            Log.d("onActivityResult", "onActivityResult");
            super.onActivityResult(requestCode, resultCode, data);
        }

    }
}
