/*
 * Checks a cold start of the game: it must set the SDK's game id, make store billing available,
 * call the engine's initJVM and play the opening clip once, so that a second launch builds only
 * the main activity again.
 */
package com.syvitia.galaxy2;

import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.payment.IGGPayment;
import com.syvitia.sdk.payment.PaymentActivityBase;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

import standin.ShadowInvokeHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends GameCase {

	@Test
	public void startsThroughItsOwnCodeAndShowsTheOpeningOnce() throws Exception {
		GalaxyOnline2 game = launch();

		assertEquals(GalaxyOnline2.GAME_ID, IGGSDK.sharedInstance().getGameId());
		// The payment manager is a private field of PaymentActivityBase, so it is read by
		// reflection.
		Field payment = PaymentActivityBase.class.getDeclaredField("paymentManager");
		payment.setAccessible(true);
		assertTrue("billing set up through the store", ((IGGPayment) payment.get(game)).isAvailable());
		assertNotNull(ShadowInvokeHelper.last("initJVM"));
		assertEquals(Arrays.asList("GalaxyOnline2", "VedioActivity"), device.started);
		assertTrue("the opening clip played to its end", game.isTaskRoot() && device.activity(VedioActivity.class) == null);

		device.launch();
		assertEquals(Arrays.asList("GalaxyOnline2", "VedioActivity", "GalaxyOnline2"), device.started);
	}
}
