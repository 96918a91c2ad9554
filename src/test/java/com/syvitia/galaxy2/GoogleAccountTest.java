/*
 * Checks Google login, switch and guest binding through engine commands. account adds a Google
 * account to the device, setEmail and setBindEmail choose the email that login and binding use,
 * and after returns the engine callback's arguments: IGG id, key and email on success, an error
 * code on failure.
 */
package com.syvitia.galaxy2;

import org.junit.Test;

import standin.Device;
import standin.ShadowInvokeHelper;
import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GoogleAccountTest extends AccountCase {

	@Test
	public void switchKeepsTheEmailForTheNextLogin() throws Exception {
		launch();
		device.command("account pilot@mail.example");
		device.command("setEmail pilot@mail.example");
		// Switch signs in with the set email, stores it as googleplus on the server account and
		// passes it to the engine through invokeSetGoogleAccountToLocal.
		String[] login = after("RequestSwitchGoogleAccount", "invokeGoogleLoginSuccess");
		assertEquals("pilot@mail.example", login[2]);
		assertEquals(login[0], StandIn.iggidOfKey(login[1]));
		assertEquals("pilot@mail.example", StandIn.account(login[0]).get("googleplus"));
		assertEquals("engine <- invokeSetGoogleAccountToLocal(pilot@mail.example)", ShadowInvokeHelper.last("invokeSetGoogleAccountToLocal"));
		assertTrue(InvokeHelper.getHasBind());
		assertEquals("pilot@mail.example", InvokeHelper.getAccountName());
		// Type 2 follows a Google login; a guest later bound to Google still reports 1.
		assertEquals(2, InvokeHelper.getAccountType());

		// The next login takes the engine's email, not the last one set.
		device.command("setEmail other@mail.example");
		String[] again = after("RequestGoogleLogin", "invokeGoogleLoginSuccess");
		assertEquals(login[0], again[0]);
		assertEquals("pilot@mail.example", again[2]);
	}

	@Test
	public void emailNotOnTheDeviceFailsWhenTheUserBacksOut() throws Exception {
		launch();
		device.command("setEmail ghost@mail.example");
		device.command("RequestSwitchGoogleAccount");
		device.settle();
		// The email is not on the device, so the login activity stays open and no success reaches
		// the engine.
		GoogleLoginActivity open = device.activity(GoogleLoginActivity.class);
		assertNotNull(open);
		assertNull(ShadowInvokeHelper.last("invokeGoogleLoginSuccess"));

		int mark = Device.mark();
		open.onBackPressed();
		// Backing out of the open login activity reports -2.
		assertEquals("engine <- invokeGoogleLoginFailed(-2)", device.await("invokeGoogleLoginFailed", mark));
	}

	@Test
	public void bindsAGuestUnlessTheGoogleAccountIsBoundElsewhere() throws Exception {
		launch();
		device.command("account taken@mail.example");
		device.command("account free@mail.example");
		device.command("setEmail taken@mail.example");
		after("RequestSwitchGoogleAccount", "invokeGoogleLoginSuccess");
		String guest = after("RequestSwitchGuestAccount", "invokeGuestLoginSuccess")[0];

		device.command("setBindEmail taken@mail.example");
		// The first email already belongs to the account logged in above, so binding it is refused
		// with -7 and the guest stays unbound.
		assertEquals("-7", after("RequestBindGoogleAccount " + guest + " x", "invokeBindGoogleAccountError")[0]);
		assertFalse(InvokeHelper.getHasBind());

		device.command("setBindEmail free@mail.example");
		after("RequestBindGoogleAccount " + guest + " x", "invokeBindGoogleAccountSuccess");
		assertTrue(InvokeHelper.getHasBind());
		assertEquals("free@mail.example", StandIn.account(guest).get("googleplus"));
		assertEquals(1, InvokeHelper.getAccountType());
	}
}
