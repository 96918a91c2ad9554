package com.syvitia.galaxy2;

import com.syvitia.sdk.promotion.IGGPromotionService;
import com.syvitia.sdk.promotion.listener.IGGInitializationListener;
import com.syvitia.sdk.promotion.listener.IGGShowcaseLoadingListener;
import com.syvitia.sdk.promotion.listener.IGGShowcaseOperationListener;
import com.syvitia.sdk.promotion.model.IGGShowcase;

import org.junit.Test;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PromotionTest extends ServiceCase {
	private final Object[] got = new Object[1];
	private final IGGShowcaseLoadingListener loaded = new IGGShowcaseLoadingListener() {
		@Override
		public void onShowcaseLoaded(IGGShowcase showcase, String code, String message) {
			// A loaded showcase is kept as the object, and a failure as "code message" text.
			got[0] = showcase != null ? showcase : code + " " + message;
		}
	};
	private final IGGShowcaseOperationListener done = new IGGShowcaseOperationListener() {
		@Override
		public void onFinished(String code, String message) {
			// Code and message are joined without a space, so "0" means code 0 with an empty
			// message.
			got[0] = code + message;
		}
	};

	@Test
	public void showcasesAreOfferedUntilIgnoredThenB101() throws Exception {
		launch();
		IGGPromotionService promotion = new IGGPromotionService(GalaxyOnline2.GAME_ID, "10001");
		promotion.initialize(device.app, new IGGInitializationListener() {
			@Override
			public void onInitializeFinished(IGGPromotionService service) {
				got[0] = service;
			}
		});
		assertEquals(promotion, waitFor(got)[0]);

		promotion.loadShowcase(loaded);
		IGGShowcase first = (IGGShowcase) waitFor(got)[0];
		assertEquals("1 Star Legions 100 Gems com.example.starlegions https://promotion.example/click/1", first.getId() + " " + first.getTitle()
				+ " " + first.getReward().getRewardDisplay() + " " + first.getTargetApp() + " " + first.getTargetURL());
		// A plain dismiss leaves the showcase un-ignored on the server, so the next load offers
		// showcase 1 again.
		promotion.onDismiss(first, done);
		assertEquals("0", waitFor(got)[0]);
		assertFalse(StandIn.showcaseIgnored("10001", "1"));
		promotion.loadShowcase(loaded);
		assertEquals(1, ((IGGShowcase) waitFor(got)[0]).getId());

		// Dismissing forever marks it ignored for 10001, so the following load moves on to
		// showcase 2.
		promotion.onDismissForever(first, done);
		assertEquals("0", waitFor(got)[0]);
		assertTrue(StandIn.showcaseIgnored("10001", "1"));
		promotion.loadShowcase(loaded);
		IGGShowcase second = (IGGShowcase) waitFor(got)[0];
		assertEquals(2, second.getId());
		promotion.onDismissForever(second, done);
		assertEquals("0", waitFor(got)[0]);
		promotion.loadShowcase(loaded);
		// With both showcases ignored the load returns no showcase, only code B101 and its
		// message.
		assertEquals("B101 no showcase available", waitFor(got)[0]);
	}
}
