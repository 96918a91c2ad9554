/*
 * Exercises the in-app billing manager both directly and through engine commands. It covers
 * catalogue loading, prices per device locale, the purchase payload built after login, gateway
 * checks of paid purchases and the purchase lock across failures. The payment helper records every
 * listener call as text in heard. The load helper stores a catalogue result in loadError and
 * loaded. Both helpers settle the device so callbacks have run before assertions. Billing flows
 * and failures are checked through the log lines ShadowLog kept.
 */
package com.syvitia.galaxy2;

import com.google.payment.IabHelper;
import com.google.payment.IabResult;
import com.google.payment.Purchase;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.error.IGGError;
import com.syvitia.sdk.payment.IGGCurrency;
import com.syvitia.sdk.payment.IGGGameItem;
import com.syvitia.sdk.payment.IGGGameItemPurchase;
import com.syvitia.sdk.payment.IGGPayment;
import com.syvitia.sdk.payment.IGGPaymentPayload;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.Device;
import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PaymentTest extends GameCase {
	/**
	 * Whole-list assertions compare this in order, so the sequence of listener calls is part of
	 * what each test checks.
	 */
	private final List<String> heard = new ArrayList<String>();
	private IGGError loadError;
	private List<IGGGameItem> loaded;

	/** A billing manager of the game's own kind, whose listener calls are kept in heard. */
	private IGGPayment payment(String iggId) {
		IGGPayment payment = new IGGPayment(launch(), GalaxyOnline2.GAME_ID, iggId, new IGGPayment.IGGPurchaseListener() {
			public void onIGGPurchasePreparingFinished(boolean success, String msg) {
				heard.add("ready " + success);
			}

			public void onIGGPurchaseFailed(IGGPayment.IGGPurchaseFailureType type, Purchase purchase) {
				// A failure with a purchase reads like "IG_GATEWAY GPA.2" style text, type then
				// order id; without one it is just the type, e.g. "IAB_PURCHASE".
				heard.add(type + (purchase == null ? "" : " " + purchase.getOrderId()));
			}

			public void onIGGPurchaseFinished(Purchase purchase) {
				heard.add("finished " + purchase.getOrderId());
			}
		});
		device.settle();
		return payment;
	}

	private void load(IGGPayment payment) {
		// Reset first so that a load ending without items shows null here rather than the previous
		// load's list.
		loaded = null;
		payment.loadItems(new IGGPayment.PaymentItemsListener() {
			public void onPaymentItemsLoadFinished(IGGError error, List<IGGGameItem> items) {
				loadError = error;
				loaded = items;
			}
		});
		device.settle();
	}

	@Test
	public void loadsTheCatalogueAsItemsAndNoneWhenOneIsMalformed() {
		IGGPayment payment = payment("");
		load(payment);
		assertFalse(loadError.isOccurred());
		assertEquals(2, loaded.size());
		IGGGameItem item = loaded.get(1);
		// All fields of the second item go into one list comparison, so a mismatch prints every
		// field at once.
		assertEquals(Arrays.asList((Object) 102, "1200 Gems", 1000, 200, 1, 3, true, 100.0, 9.99, "1000 gems + 200 free"),
				Arrays.asList((Object) item.getId(), item.getTitle(), item.getPoint(), item.getFreePoint(), item.getType(),
						item.getFlag(), item.isSelected(), item.getCreditRate(), item.getPurchase().getUSDPrice(),
						item.getPurchase().getMemo()));
		assertFalse(loaded.get(0).isSelected());

		// Under this game id the whole load fails with a BUSINESS error and no list at all, not a
		// list without the bad item.
		IGGSDK.sharedInstance().setGameId("1041019903");
		load(payment);
		assertEquals(IGGError.Type.BUSINESS, loadError.getType());
		assertNull(loaded);
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void pricesFollowTheCountryWithUsdWhenItHasNoneAndFailForAMissingCurrency() throws Exception {
		IGGPayment payment = payment("");
		load(payment);
		IGGGameItemPurchase price = loaded.get(0).getPurchase();
		assertEquals(Arrays.asList((Object) IGGCurrency.Currency.TWD, 150.0, "150", "NT$"),
				Arrays.asList((Object) price.getCurrency(), price.getPrice(), price.getFormattedPrice(), price.getCurrencyDisplay()));

		// Changing qualifiers mid-test switches the country: US prices come out in USD shown as
		// "USD", where the zh-rTW run gave TWD shown as "NT$".
		RuntimeEnvironment.setQualifiers("en-rUS");
		load(payment);
		price = loaded.get(0).getPurchase();
		assertEquals(Arrays.asList((Object) IGGCurrency.Currency.USD, 4.99, "4.99", "USD"),
				Arrays.asList((Object) price.getCurrency(), price.getPrice(), price.getFormattedPrice(), price.getCurrencyDisplay()));

		RuntimeEnvironment.setQualifiers("ja-rJP");
		load(payment);
		price = loaded.get(0).getPurchase();
		assertEquals(IGGCurrency.Currency.JPY, price.getCurrency());
		// The item has no JPY entry, so getPrice throws. The fail message carries the raw price
		// config so an unexpected success shows what was configured.
		try {
			price.getPrice();
			fail("no JPY price in " + price.getPriceRawConfig());
		} catch (Exception e) {
			assertEquals("The price of JPY is not found", e.getMessage());
		}
	}

	/** The lines a log tag got that start with prefix. */
	private static List<String> logs(String tag, String prefix) {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.startsWith(prefix)) {
				lines.add(item.msg);
			}
		}
		return lines;
	}

	@Test
	public void buyProductPaysWithThePayloadAndAnUnpaidPurchaseReleasesTheLock() throws Exception {
		launch();
		int mark = Device.mark();
		device.command("RequestGuestLogin");
		// The regex keeps the first run of digits after "(", the IGG id the engine was handed.
		String iggId = device.await("invokeGuestLoginSuccess", mark).replaceAll(".*\\((\\d+),.*", "$1");
		// Before GetLoginServer the flow starts with payload null. After it, the payload JSON
		// carries u_id, cha_id from the command's last argument, and server_id as host:port.
		device.command("BuyProduct gem_500 3");
		device.settle();
		device.command("GetLoginServer");
		device.await("invokeInitLoginServer", mark);
		// The second buy starts a flow only because the first failure released the purchase lock,
		// hence two flows and two failure logs.
		device.command("BuyProduct gem_500 3");
		device.settle();

		List<String> flows = logs("IabHelper", "purchase flow for gem_500, request code 53714, payload ");
		assertEquals(2, flows.size());
		assertTrue(flows.get(0), flows.get(0).endsWith("payload null"));
		// The payload is the log text from its first '{' to the end.
		JSONObject payload = new JSONObject(flows.get(1).substring(flows.get(1).indexOf('{')));
		assertEquals(Arrays.asList(iggId, "3", "login.galaxy.example:8101"),
				Arrays.asList(payload.getString("u_id"), payload.getString("cha_id"), payload.getString("server_id")));
		assertEquals(Arrays.asList("Purchase failed: IAB_PURCHASE", "Purchase failed: IAB_PURCHASE"),
				logs(GalaxyOnline2.TAG, "Purchase failed"));
	}

	/** A purchase as the store signs it; the gateway checks signature = Base64(SHA-256(json)). */
	private static Purchase paid(String orderId, String sku, String token, boolean signed) throws Exception {
		String json = new JSONObject().put("orderId", orderId).put("productId", sku).put("purchaseToken", token).toString();
		String signature = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8")));
		// Prefixing "x" keeps the signature well-formed Base64 text but no longer matching the
		// JSON, so the gateway rejects it.
		return new Purchase("inapp", json, signed ? signature : "x" + signature);
	}

	/** Works until the listener has heard n calls (the first https request is slow). */
	private void hear(final int n) throws Exception {
		device.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return heard.size() >= n;
			}
		});
	}

	@Test
	public void aPaidPurchaseIsVerifiedByTheGatewayThenConsumedAndAPendingOneResubmitted() throws Exception {
		IGGPayment payment = payment("10001");
		IGGPaymentPayload payload = new IGGPaymentPayload();
		payload.setServerId("login.galaxy.example:8101");
		IabResult ok = new IabResult(0, "ok");

		payment.onIabPurchaseFinished(ok, paid("GPA.1", "gem_500", "tok-1", true));
		hear(2);
		device.settle();
		assertEquals("10001", StandIn.deliveredTo("GPA.1"));
		// The same order id with a new token adds nothing to heard, so a repeated order is not
		// delivered twice.
		payment.onIabPurchaseFinished(ok, paid("GPA.1", "gem_500", "tok-2", true));
		device.settle();
		// A bad signature is reported as IGG_GATEWAY with its order id.
		payment.onIabPurchaseFinished(ok, paid("GPA.2", "gem_1200", "tok-3", false));
		device.settle();
		// Paying while GPA.2 is pending resubmits it instead of starting a gem_1200 flow, hence a
		// second IGG_GATEWAY GPA.2 and no gem_1200 flow log.
		payment.pay("gem_1200", payload);
		device.settle();
		// The gem_500 pay starts one real flow, which fails as IAB_PURCHASE in this environment.
		payment.pay("gem_500", payload);
		device.settle();

		assertEquals(Arrays.asList("ready true", "finished GPA.1", "IGG_GATEWAY GPA.2", "IGG_GATEWAY GPA.2", "IAB_PURCHASE"), heard);
		assertEquals(0, logs("IabHelper", "purchase flow for gem_1200").size());
		assertEquals(1, logs("IabHelper", "purchase flow for gem_500, request").size());
	}

	@Test
	public void aFailedInventoryQueryLeavesPayingOpen() throws Exception {
		IGGPayment payment = payment("10001");
		// Billing is set up again, and the inventory query then fails.
		Field helper = IGGPayment.class.getDeclaredField("helper");
		helper.setAccessible(true);
		helper.set(payment, new IabHelper(device.app, null));
		payment.onIabSetupFinished(new IabResult(0, "Setup successful."));
		device.settle();
		// Paying still reaches the store and fails as IAB_PURCHASE, showing the failed query left
		// no lock behind.
		payment.pay("gem_500", new IGGPaymentPayload());
		device.settle();
		assertEquals(Arrays.asList("ready true", "ready false", "IAB_PURCHASE"), heard);
	}

	@Test
	public void myCardBuyProductLogsTheUnpaidOutcomeWithTheOrder() throws Exception {
		launch();
		device.command("MyCardBuyProduct 2 session-9 ORD-77 5");
		device.settle();
		// The log line carries the order, item and gateway from the command and the outcome code
		// -1.
		assertEquals(1, logs(GalaxyOnline2.TAG, "MyCard order ORD-77 (item 2, gateway 5): -1 ").size());
		assertFalse(InvokeHelper.isMyCardVersion());
	}
}
