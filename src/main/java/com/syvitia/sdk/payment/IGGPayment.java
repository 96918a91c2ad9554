/*
 * Drives Google Play in-app billing through IabHelper and passes each paid purchase to
 * IGGPaymentGateway before consuming it. The constructor starts setup. onIabSetupFinished then
 * queries the inventory, and onQueryInventoryFinished stores the unconsumed purchases and submits
 * the first. pay either resubmits an owned, unconsumed product or launches the purchase flow.
 * After a submittal the purchase is consumed, and onConsumeFinished submits the next pending one.
 * The shared isLocked flag makes pay return early while setup, a purchase, a submittal or a
 * consume is under way. loadItems separately fetches the item catalogue and parses it into
 * IGGGameItem objects.
 */
package com.syvitia.sdk.payment;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.payment.IabHelper;
import com.google.payment.IabResult;
import com.google.payment.Inventory;
import com.google.payment.Purchase;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.service.IGGPaymentService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IGGPayment implements IabHelper.OnConsumeFinishedListener,
		IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnIabSetupFinishedListener,
		IabHelper.QueryInventoryFinishedListener, IGGPaymentGateway.SubmittalFinishedListener {

	static final String TAG = "IGGPayment";
	public static final int SHOW_DILIVER_GOOGS_WAITING = 53710;

	/**
	 * Request code handed to launchPurchaseFlow; the same code comes back through
	 * PaymentActivityBase.onActivityResult to IabHelper.handleActivityResult. Of these message
	 * codes, IABHandler handles only SHOW_WAITING_BOX and SHOW_MSG_TOAST.
	 */
	static final int PURCHASE_QUEST_CODE = 53714;// 充值交易代码
	static final int PURCHASE_START_CONSUME = 53715;
	static final int PURCHASE_DONE_UPDATE_UI = 53716;
	static final int SHOW_MSG_TOAST = 53717;
	static final int SHOW_WAITING_BOX = 53718;
	static final int START_POST_THREAD = 53719;

	private IabHelper helper = null;
	private boolean isAvailable = false; // 付款模组初始化成功
	/**
	 * Purchases paid for but not yet consumed. Its head is the next to submit. It is replaced by
	 * each inventory query and emptied by onIabServiceUnavailable.
	 */
	private List<Purchase> ownedPurchase = null; // 存放未完成交易的物品
	private IABHandler hander = null;
	private Activity activity = null;
	private boolean isLocked = false; // 锁住购买功能
	private String gameId;
	private String iggId;
	private IGGPurchaseListener purchaseListener;

	/**
	 * Setup is asynchronous: isAvailable stays false until onIabSetupFinished succeeds, so a pay
	 * call made before then only logs.
	 */
	public IGGPayment(Activity activity, String gameId, String iggId,
			IGGPurchaseListener payEventListener) {
		this.gameId = gameId;
		this.iggId = iggId;
		Log.d(TAG, "in initPayHelper");
		this.activity = activity;
		// A Handler built with no arguments binds to the Looper of the constructing thread, so the
		// constructor must run on a thread that has one, such as the main thread.
		hander = new IABHandler();
		ownedPurchase = new ArrayList<Purchase>();
		purchaseListener = payEventListener;
		helper = new IabHelper(this.activity, IGGSDK.sharedInstance().getPaymentKey());
		helper.enableDebugLogging(true); // 启动debug模式
		Log.d(TAG, "Try to Starting IAP setup.");
		helper.startSetup(this);

		Log.d(TAG, "out initPayHelper");
	}

	@Override
	public void finalize() {
		if (helper != null) {
			helper.dispose();
		}
		helper = null;
	}

	public String getGameId() {
		return gameId;
	}

	public IabHelper getIABHelper() {
		return this.helper;
	}

	public String getIggId() {
		return this.iggId;
	}

	public boolean isAvailable() {
		return this.isAvailable;
	}

	/**
	 * 取得玩家的游戏点数
	 * 
	 */
	public void loadItems(final PaymentItemsListener listener) {
		loadItems("android", listener);
	}

	/**
	 * 取得玩家的游戏点数
	 * 
	 */
	public void loadItems(String platform, final PaymentItemsListener listener) {
		// The response must be a JSON array of item objects. One malformed element fails the whole
		// load with a business error and no partial list. Each item's price currency comes from
		// detectByCountry with USD as the default.
		new IGGPaymentService().loadItems(iggId, platform, 
				new IGGPaymentService.PaymentItemsListener() {
			
					public void onPaymentItemsLoadFinished(IGGError error, String response) {
						if (error.isOccurred()) {
							listener.onPaymentItemsLoadFinished(error, null);
						} else {
							ArrayList<IGGGameItem> items = new ArrayList<IGGGameItem>();
							try {
								JSONArray jsonArray = new JSONArray(response);
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObject = jsonArray
											.getJSONObject(i);
									IGGGameItem tempItem = IGGGameItem
											.createFromJSON(jsonObject);
									items.add(tempItem);
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
								listener.onPaymentItemsLoadFinished(
										IGGError.businessError(e), null);
								return;
							}
							
							listener.onPaymentItemsLoadFinished(error, items);
						}
					}
				});
	}

	/**
	 * A successful consume removes the purchase and unlocks. If others are still pending, the head
	 * is submitted, which locks again, so the queue drains one purchase at a time. On failure the
	 * purchase stays in ownedPurchase, and a later pay for the same product resubmits it.
	 */
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		if (result.isSuccess()) {
			ownedPurchase.remove(purchase);
			isLocked = false;
			if (ownedPurchase.size() > 0) {
				verifyConsumeFinished(ownedPurchase.get(0));
			}
			Log.d(TAG, "Purchase successful.");
		} else {
			isLocked = false;
			Log.d(TAG, "onConsumeFinished consume failed");
		}
		Log.d(TAG, "out OnConsumeFinishedListener");

	}

	/**
	 * success covers gateway codes 0, 1 and 2, and each of them is consumed. onIGGPurchaseFinished
	 * fires only for code 0. On failure the purchase is not consumed and stays pending.
	 */
	public void onIGGPurchaseSubmittalFinished(boolean success, boolean accepted,
			Purchase purchase) {
		showWatingBox(false);
		if (success) {
			Log.d(TAG, "IABHandler.sendMessage PURCHASE_START_CONSUME");

			if (accepted) {
				purchaseListener.onIGGPurchaseFinished(purchase);
			}

			try {
				Log.d(TAG, "isLocked===onIGGPurchaseSubmittalFinished= accepted=="
						+ isLocked);

				helper.consumeAsync(purchase, this);

			} catch (Exception e) {
				e.printStackTrace();
				isLocked = false;
			}

		} else {
			isLocked = false;
			Log.d(TAG, "isLocked===onIGGPurchaseSubmittalFinished===" + isLocked);
			
			purchaseListener.onIGGPurchaseFailed(IGGPurchaseFailureType.IGG_GATEWAY, 
					purchase);
		}
	}

	/**
	 * On success the purchase is added to ownedPurchase before submitting, so onConsumeFinished
	 * can remove it afterwards.
	 */
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		if (result.isFailure()) {
			Log.e(TAG, "Error purchasing: " + result);
			isLocked = false;
			purchaseListener.onIGGPurchaseFailed(
					IGGPurchaseFailureType.IAB_PURCHASE, purchase);
		} else {

			Log.d(TAG, "Purchase successful try to post to igg");

			ownedPurchase.add(purchase);
			showWatingBox(true);
			verifyConsumeFinished(purchase);

			Log.d(TAG, "out OnIabPurchaseFinishedListener");
		}

	}

	/**
	 * Rebuilds the helper from scratch. The pending list is cleared here because the new setup's
	 * inventory query fills it again.
	 */
	public void onIabServiceUnavailable() {
		Log.e(TAG, "Again Try to Starting IAP setup.");
		ownedPurchase = new ArrayList<Purchase>();

		if (helper != null) {
			helper.dispose();
		}
		helper = new IabHelper(activity, IGGSDK.sharedInstance().getPaymentKey());
		helper.enableDebugLogging(true); // 启动debug模式
		Log.d(TAG, "Again Try to Starting IAP setup.");
		helper.startSetup(this);

		Log.d(TAG, "out initPayHelper");
	}

	// 建立被动程序，当Google Play payment 付款模组初始化完成时将被执行
	public void onIabSetupFinished(IabResult result) {

		Log.d(TAG, "in onIabSetupFinished");
		// Locked for the whole of setup. It is unlocked on failure, or when the inventory has
		// nothing pending.
		isLocked = true;
		if (!result.isSuccess()) {
			// Oh noes, there was a problem.
			Log.e(TAG, "Problem setting up in-app billing: " + result);
			showMsg("Problem setting up in-app billing: " + result);

			isLocked = false;
			Log.e(TAG,
							"Payment initialization failed,Please check install a new version of Google Play and make sure your system version largers than 2.2 please and  whether the network is limited and whether this configuration google play account");
			
			purchaseListener.onIGGPurchasePreparingFinished(
					false, 
					"Run function onIabSetupFinished() fails." +
					"Problem setting up in-app billing: " + result);

			return;
		}
		Log.d(TAG, "Setup successful. Querying inventory.");
		// isAvailable is set before the inventory query, so pay becomes usable once isLocked
		// clears even if the query fails.
		isAvailable = true;
		try {
			helper.queryInventoryAsync(this);
		} catch (Exception e) {
			isLocked = false;
			Log.e(TAG, e.getMessage());
		}

		Log.d(TAG, "out onIabSetupFinished");
	}

	// 在付款模组初始化完成后，进行未完成交易的物品至其主机进行处理
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		Log.d(TAG, "in QueryInventoryFinishedListener");

		if (result.isFailure()) {
			Log.e(TAG, "Failed to query inventory: " + result);
			showMsg("Failed to query inventory: " + result);
			isLocked = false;
			Log.e(TAG,
							"Last items consumed failure,Please Check whether the network is limited");
			
			purchaseListener.onIGGPurchasePreparingFinished(false, 
					"Run function onQueryInventoryFinished() fails." + 
					"Problem setting up in-app billing: " + result.toString());
			return;
		}

		// Only the first owned purchase is submitted here; the rest follow through
		// onConsumeFinished. Preparation is reported as successful while that first submittal may
		// still hold the lock.
		ownedPurchase = inventory.getAllPurchases();
		if (ownedPurchase.size() > 0) {
			verifyConsumeFinished(ownedPurchase.get(0));
		} else {
			isLocked = false;
		}
		purchaseListener.onIGGPurchasePreparingFinished(true, null);

		Log.d(TAG, "out QueryInventoryFinishedListener");
	}


	/**
	 * While locked, pay returns without any listener callback. For example, if "gem_100" is owned
	 * and unconsumed, pay("gem_100") resubmits it with no new billing, while pay("gem_500")
	 * launches the purchase flow. If serialize throws, as with a null serverId, the catch reports
	 * an IAB_PURCHASE failure.
	 */
	public void pay(String prudctID, IGGPaymentPayload extData) {
		if (isLocked) {
			return;
		}

		Log.d(TAG, "in pay prudctID = " + prudctID);

		if (isAvailable) {
			isLocked = true;
			boolean alreadyBought = false;
			Iterator<Purchase> it = ownedPurchase.iterator();
			Purchase purchase = null;
			while (it.hasNext()) {
				purchase = it.next();
				Log.e(TAG, "The last  unconsumed product ID:" + purchase.getSku());
				if (purchase.getSku().equals(prudctID)) {
					alreadyBought = true;
					break;
				}
			}

			if (alreadyBought) {
				Log.d(TAG, "you have by the item just post to igg" + prudctID);
				showWatingBox(true); // window show or hide
				verifyConsumeFinished(purchase);

			} else {
				Log.d(TAG, "try to buy flow " + prudctID);
				if (helper != null) {
					try {
						helper.launchPurchaseFlow(activity, prudctID,
								PURCHASE_QUEST_CODE, this, extData.serialize());
					} catch (Exception e) {
						e.printStackTrace();
						purchaseListener
								.onIGGPurchaseFailed(IGGPurchaseFailureType.IAB_PURCHASE, null);
						isLocked = false;
					}
				}
			}

			Log.d(TAG, "out pay");
		} else {
			Log.e(TAG,
							"Please google play Payment initialized successfully, then initiate purchase");
		}
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public void setIggId(String iggId) {
		this.iggId = iggId;
	}

	/**
	 * IABHandler only logs this message; nothing is shown on screen.
	 */
	public void showMsg(String msg) {
		Message message = new Message();
		message.what = SHOW_MSG_TOAST;
		message.obj = msg;
		hander.sendMessage(message);
	}

	/**
	 * 可透过ID传入特定语系文字的讯息讯号
	 * 
	 */
	public void showMsgById(int id) {
		Message message = new Message();
		message.what = SHOW_MSG_TOAST;
		message.obj = "";
		
		// Without an activity the message text stays empty.
		if (activity != null) {
			message.obj = activity.getString(id);
		}
		
		hander.sendMessage(message);
	}

	
	/**
	 * arg1 is 1 to show and 0 to hide; IABHandler only logs either value.
	 */
	public void showWatingBox(boolean show) {
		Message message = new Message();
		message.what = SHOW_WAITING_BOX;
		
		if (show) {
			message.arg1 = 1;
		} else {
			message.arg1 = 0;
		}
		
		hander.sendMessage(message);
	}

	/**
	 * Locks before submitting; the result comes back through onIGGPurchaseSubmittalFinished. A
	 * synchronous throw from submit, such as a non-numeric iggId failing Integer.valueOf, unlocks
	 * here.
	 */
	public void verifyConsumeFinished(Purchase purchase) {
		if (purchase == null) return;

		try {
			isLocked = true;
			new IGGPaymentGateway().submit(purchase, gameId, iggId, this);

		} catch (Exception e) {
			isLocked = false;
			Log.e(TAG, e.getMessage());
		}

	}

	/**
	 * This class never passes IAB_SETUP; setup failures go through
	 * onIGGPurchasePreparingFinished(false, ...).
	 */
	public enum IGGPurchaseFailureType {
		IAB_SETUP, IAB_PURCHASE, IGG_GATEWAY
	}
	
	public interface IGGPurchaseListener {
		
		public void onIGGPurchasePreparingFinished(boolean success, String msg);
		
		public void onIGGPurchaseFailed(IGGPurchaseFailureType type, Purchase purchase);
		
		public void onIGGPurchaseFinished(Purchase purhcase);
	}
	
	public interface PaymentItemsListener {
		
		public void onPaymentItemsLoadFinished(IGGError error, List<IGGGameItem> items);
	}
	
	/** 执行在主执行绪中控制UI操作讯号方法 */
	private class IABHandler extends Handler { 
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Log.d("IABHandler", "in handleMessage");
			String message = "";

			switch (msg.what) {

			case SHOW_WAITING_BOX:
				Log.d("IABHandler", "SHOW_WAITING_BOX");
				switch (msg.arg1) {
				case 1:
					message = "show";
					Log.i("IABHandler", message);
					break;
				case 0:
					message = "hide";
					Log.i("IABHandler", message);
					break;
				default:
					break;
				}
				break;

			case SHOW_MSG_TOAST:
				Log.d("IABHandler", "PURCHASE_DONE_UPDATE_UI");
				break;

			default:
				break;
			}
			Log.d("IABHandler", "out handleMessage");

		}
	}
}
