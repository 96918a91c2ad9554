// Stand-in for the Play billing sample helper's IabHelper: a local store that owns nothing and never takes payment.
package com.google.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
	private static final String TAG = "IabHelper";
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/** Purchase tokens consumed in this process. */
	private static final Set<String> CONSUMED_TOKENS = new HashSet<String>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context context;
	/**
	 * The key is only logged here. The sample's IabHelper uses it to verify purchase signatures,
	 * and this stub never checks one.
	 */
	private final String publicKey;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean debug;
	private boolean setupDone;
	private boolean disposed;
	/** Request code of the purchase flow in progress, or -1. */
	private int flowRequestCode = -1;
	private String flowSku;
	private OnIabPurchaseFinishedListener flowListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		this.context = ctx;
		this.publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debug = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		if (setupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		setupDone = true;
		logDebug("setup for " + context.getPackageName() + (publicKey == null ? " without a key" : ""));
		post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	/** The stand-in store sells nothing, so the inventory is always empty. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkNotDisposed();
		final boolean ready = setupDone;
		post(new Runnable() {
			@Override
			public void run() {
				if (ready) {
					listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
							new Inventory());
				} else {
					listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "IAB helper is not set up."), null);
				}
			}
		});
	}

	/**
	 * Starts a flow that always ends unpaid: the listener gets a failed result and a null purchase.
	 * handleActivityResult(requestCode, ...) ends it (RESULT_CANCELED: response 1, else 6); if it is
	 * not called first, the store answers "User canceled / not paid" (response 1) by itself.
	 */
	public void launchPurchaseFlow(Activity act, String sku, final int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		checkNotDisposed();
		// The sample's IabHelper throws IllegalStateException when it is not set up, while this
		// stub posts a failed result. It also starts no store activity, so act is never used.
		if (!setupDone || sku == null || sku.length() == 0) {
			final IabResult result = !setupDone
					? new IabResult(BILLING_RESPONSE_RESULT_ERROR, "IAB helper is not set up.")
					: new IabResult(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR, "Developer error: empty SKU");
			post(new Runnable() {
				@Override
				public void run() {
					listener.onIabPurchaseFinished(result, null);
				}
			});
			return;
		}
		if (flowRequestCode != -1) {
			throw new IllegalStateException("Can't start purchase of " + sku + ": flow for " + flowSku + " in progress.");
		}
		flowRequestCode = requestCode;
		flowSku = sku;
		flowListener = listener;
		logDebug("purchase flow for " + sku + ", request code " + requestCode + ", payload " + extraData);
		post(new Runnable() {
			@Override
			public void run() {
				finishFlow(requestCode, new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled / not paid"));
			}
		});
	}

	/** True only when requestCode is that of the flow in progress, which then ends unpaid. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (disposed || flowRequestCode == -1 || requestCode != flowRequestCode) {
			return false;
		}
		finishFlow(requestCode, resultCode == Activity.RESULT_CANCELED
				? new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled / not paid")
				: new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Not paid: the stand-in store takes no payment"));
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkNotDisposed();
		final IabResult result;
		String token = purchase == null ? null : purchase.getToken();
		if (!setupDone) {
			result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "IAB helper is not set up.");
		} else if (token == null || token.length() == 0) {
			result = new IabResult(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR, "Purchase is missing a token: " + purchase);
		} else {
			// The sample's consumeAsync asks the Play billing service. This stub only records
			// tokens in a process-wide set, so consumed state is lost when the process ends.
			synchronized (CONSUMED_TOKENS) {
				result = CONSUMED_TOKENS.add(token)
						? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
						: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: already consumed " + purchase.getSku());
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/** Ends the helper: pending callbacks are dropped and further calls throw. */
	public void dispose() {
		disposed = true;
		setupDone = false;
		flowRequestCode = -1;
		flowListener = null;
		mainHandler.removeCallbacksAndMessages(null);
	}

	/** Ends the flow at once (a later answer is ignored) and posts the unpaid result. */
	private void finishFlow(int requestCode, final IabResult result) {
		if (flowRequestCode != requestCode || flowListener == null) {
			return; // already answered
		}
		final OnIabPurchaseFinishedListener listener = flowListener;
		flowRequestCode = -1;
		flowListener = null;
		logDebug("purchase flow for " + flowSku + " ended: " + result);
		post(new Runnable() {
			@Override
			public void run() {
				listener.onIabPurchaseFinished(result, null);
			}
		});
	}

	private void post(final Runnable r) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed) {
					r.run();
				}
			}
		});
	}

	private void checkNotDisposed() {
		if (disposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}

	private void logDebug(String msg) {
		if (debug) {
			Log.d(TAG, msg);
		}
	}
}
